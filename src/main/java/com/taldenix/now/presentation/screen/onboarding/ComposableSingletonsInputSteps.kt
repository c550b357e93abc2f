/*
 * Defines text content for onboarding input steps: an @ prefix, button labels and a contacts
 * explanation. The labels typed as RowScope extensions match the RowScope content parameter that
 * Material3 buttons take; the others have no receiver. Colors are white at different alphas,
 * except the black join label.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val atSymbolLabel: @Composable () -> Unit = {
    Text("@", color = Color.White.copy(alpha = 0.5f))
}

internal val gotItButton: @Composable RowScope.() -> Unit = {
    Text(text = "Got it", color = Color.White)
}

internal val joinNowButton: @Composable RowScope.() -> Unit = {
    Text(text = "Join Now Community.", color = Color.Black, style = MaterialTheme.typography.labelLarge)
}

internal val skipForNowFaintButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "Skip for now",
        color = Color.White.copy(alpha = 0.4f),
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * The Column holds only one Text, so its Top arrangement and Start alignment place just that
 * child. The 24 dp bottom padding sits inside this slot and separates the text from whatever
 * follows it.
 */
internal val contactsDescription: @Composable () -> Unit = {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = "Connect your contacts to see who's already on NOW. We don't store your contacts, we only check for matches.",
            modifier = Modifier.padding(bottom = 24.dp),
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Has the same text as skipForNowFaintButton, but its alpha is 0.6 instead of 0.4, so it draws
 * more strongly.
 */
internal val skipForNowMutedButton: @Composable RowScope.() -> Unit = {
    Text(
        text = "Skip for now",
        color = Color.White.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodyMedium
    )
}
