/*
 * Confirms a successful join by showing the squad's name and a single button that calls
 * onContinue. Everything is stacked in one vertically centered column with fixed spacers between
 * blocks. The button label and the preview content come from the JS holder.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.taldenix.now.ui.theme.NowAccent
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowTheme

import compose.icons.TablerIcons
import compose.icons.tablericons.CircleCheck

// Capture-free composable lambdas of this file live in the committed
// ComposableSingletonsJoinSuccessScreenKt (named after the class the compiler would emit).
private val JS = ComposableSingletonsJoinSuccessScreenKt

/**
 * The screen is stateless: squadName is shown as given, and onContinue is the only way forward.
 */
@Composable
fun JoinSuccessScreen(squadName: String, onContinue: () -> Unit) {
    // Arrangement.Center stacks the blocks in the middle of the screen. No weighted spacer is
    // used, so the button sits with the text rather than at the bottom.
    Column(
        Modifier.fillMaxSize().background(NowBlack).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(TablerIcons.CircleCheck, null, Modifier.size(72.dp), tint = NowAccent)
        Spacer(Modifier.height(24.dp))
        Text("YOU'RE IN.", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
        // A long squad name wraps under the heading rather than being cut off.
        Text(squadName, color = NowAccent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp))
        Text(
            "Post your moment every day. Your squad is watching.",
            color = NowGray400,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp)
        )
        Spacer(Modifier.height(48.dp))
        // Only the container color is set, so the label's color comes from the ButtonDefaults
        // content color.
        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth().height(58.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White),
            content = JS.getReadyButtonLabel()
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
fun JoinSuccessScreenPreview() {
    // The preview draws JS's preview content inside NowTheme on a black background.
    NowTheme(JS.getJoinSuccessPreview())
}
