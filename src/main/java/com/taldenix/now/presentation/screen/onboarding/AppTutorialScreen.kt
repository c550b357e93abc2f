/*
 * Runs a horizontal pager of tutorial pages, each with an illustration, a title and a line of
 * text, with a row of page dots and one button below. The page list fixes both the pager's page
 * count and the number of dots. The button scrolls forward from the first two pages and calls
 * onFinish from any later page, and the pager can also be swiped directly.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray700
import com.taldenix.now.ui.theme.NowSurfaceVariant

private class TutorialPage(val illustration: @Composable () -> Unit, val title: String, val text: String)

/**
 * The order here is the order shown. The button's branches refer to pages by index 0 and 1, so
 * with three pages only the last one finishes.
 */
private val tutorialPages = listOf(
    TutorialPage(appTutorialSquadIllustration, "Your squad.", "Post one moment a day. Your squad sees yours, you see theirs."),
    TutorialPage(appTutorialMultiSquadIllustration, "More than one squad.", "Swipe to switch between all your squads."),
    TutorialPage(appTutorialRulesIllustration, "The rules.", "Miss your moment and your squad votes on your excuse.")
)

/**
 * Three pages; the button walks through them and calls onFinish on the last one.
 */
@Composable
fun AppTutorialScreen(onFinish: () -> Unit) {
    /**
     * The count is read through a lambda, so it follows the size of tutorialPages.
     */
    val pagerState = rememberPagerState(pageCount = { tutorialPages.size })
    val coroutineScope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NowBlack)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // weight(1f) gives the pager all the height left after the dots and the button, keeping
        // those at the bottom.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                tutorialPages[page].illustration()
                Spacer(Modifier.height(40.dp))
                Text(tutorialPages[page].title, color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    tutorialPages[page].text,
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 24.dp)) {
            // One dot per page. The dot at currentPage is white and the rest are gray, so the
            // highlight follows swipes as well as button presses.
            repeat(tutorialPages.size) { index ->
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (index == pagerState.currentPage) Color.White else NowGray700)
                )
            }
        }
        // Read from the same currentPage as the button's branches, so with the three pages the
        // label reads "Let's go." exactly when a press will call onFinish.
        val isLast = pagerState.currentPage == tutorialPages.lastIndex
        Button(
            onClick = {
                when (pagerState.currentPage) {
                    // Scrolling is launched in the remembered scope, which is tied to this
                    // screen's composition; onFinish is called directly.
                    0 -> coroutineScope.launch { scrollToPageOne(pagerState) }
                    1 -> coroutineScope.launch { scrollToPageTwo(pagerState) }
                    else -> onFinish()
                }
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
        ) {
            Text(if (isLast) "Let's go." else "Next.", style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
fun SquadIllustration() = IllustrationShape(CircleShape, "SQUAD")

@Composable
fun MultiSquadIllustration() = IllustrationShape(RoundedCornerShape(32.dp), "1 · 2 · 3")

@Composable
fun RulesIllustration() = IllustrationShape(RoundedCornerShape(16.dp), "24h")

/** Placeholder art: one solid shape with a word on it. */
@Composable
private fun IllustrationShape(shape: Shape, text: String) {
    // The box is clipped to the given shape before the background is drawn, so the fill takes the
    // shape's outline, with the text centered on it.
    Box(
        modifier = Modifier.size(180.dp).clip(shape).background(NowSurfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    }
}
