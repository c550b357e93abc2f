/*
 * Holds a resend-code label as a top-level RowScope composable lambda that fits a Material3
 * button's content slot.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

/**
 * Centering applies within the Text's own width, so it shows when the label wraps onto several
 * lines.
 */
internal val resendCodeButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "Didn't receive? Resend code",
        color = Color.White.copy(alpha = 0.6f),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium
    )
}
