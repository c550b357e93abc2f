package com.taldenix.now.ui.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

private val NowColorScheme = darkColorScheme(
    primary = NowAccent,
    onPrimary = NowBlack,
    secondary = Color.White,
    onSecondary = NowBlack,
    background = NowBlack,
    onBackground = Color.White,
    surface = NowBlack,
    onSurface = Color.White,
    surfaceVariant = NowSurfaceVariant,
    onSurfaceVariant = NowGray400,
    surfaceContainerHigh = NowGray900,
    outline = NowGray700,
    error = NowError,
    onError = Color.White
)

/** The app is dark only: white on black, with NowAccent as the primary colour. */
@Composable
fun NowTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = NowColorScheme, content = content)
}

/**
 * Fades the element in while it slides up 24 dp; each index starts 60 ms after the one before, so
 * a column of indexed elements enters in order.
 */
fun Modifier.fadeSlideIn(index: Int): Modifier = composed {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(durationMillis = 400, delayMillis = index * 60))
    }
    graphicsLayer {
        alpha = progress.value
        translationY = (1f - progress.value) * 24.dp.toPx()
    }
}
