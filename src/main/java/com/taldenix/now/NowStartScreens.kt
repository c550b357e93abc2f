/*
 * Draws two full-screen layouts that NowApp shows before the user is in a squad: the signed-out
 * start screen and the no-squad dashboard. Neither holds state; every tap goes straight to a
 * callback that the caller turns into a back-stack push. Both stack their content in a black,
 * padded Column, with weighted spacers splitting the free height. Two previews wrap each layout in
 * NowTheme.
 */
package com.taldenix.now

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldenix.now.ui.theme.NowAccent
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowGray500
import com.taldenix.now.ui.theme.NowTheme
import com.taldenix.now.ui.theme.fadeSlideIn

import compose.icons.TablerIcons
import compose.icons.tablericons.Settings

/** The first screen of a signed-out user: sign up ("Get Started.") or log in. */
@Composable
fun NowGetStartedScreen(onGetStartedClick: () -> Unit, onLogInClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(NowBlack).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Two equal weighted spacers share the free height, which places the title midway between
        // the top and the buttons.
        Spacer(Modifier.weight(1f))
        Text(
            text = "Now.",
            color = Color.White,
            fontSize = 64.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.fadeSlideIn(0)
        )
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onGetStartedClick,
            modifier = Modifier.fillMaxWidth().height(58.dp).fadeSlideIn(1),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NowAccent),
            content = ComposableSingletonsMainActivityKt.getStartedButtonText
        )
        TextButton(
            onClick = onLogInClick,
            modifier = Modifier.padding(top = 8.dp).fadeSlideIn(2),
            content = ComposableSingletonsMainActivityKt.logInButtonText
        )
    }
}

/** The home of a user in no squad: create a squad or join one; the gear opens the account. */
@Composable
fun NowDashboardScreen(
    username: String,
    squadName: String?,
    onCreateSquad: () -> Unit,
    onJoinSquad: () -> Unit,
    onSettingsClick: () -> Unit
) {
    // Laid out in four parts: a header row, the squad line and hint centred by two weighted
    // spacers, then the two buttons at the bottom.
    Column(modifier = Modifier.fillMaxSize().background(NowBlack).padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "@$username",
                color = NowGray400,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onSettingsClick) {
                Icon(TablerIcons.Settings, contentDescription = "Settings", tint = Color.White)
            }
        }
        Spacer(Modifier.weight(1f))
        Text(
            text = squadName ?: "No squad yet.",
            color = Color.White,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Create a squad or join one with its invite code.",
            color = NowGray500,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp)
        )
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onCreateSquad,
            modifier = Modifier.fillMaxWidth().height(58.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NowAccent)
        ) {
            // Black text, since the button's container is the accent colour.
            Text("Create a Squad.", color = Color.Black, style = MaterialTheme.typography.labelLarge)
        }
        // A fixed 12 dp gap between the two 58 dp buttons.
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onJoinSquad,
            modifier = Modifier.fillMaxWidth().height(58.dp),
            shape = RoundedCornerShape(28.dp),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.3f)),
            content = ComposableSingletonsMainActivityKt.joinSquadButtonText
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
fun NowGetStartedScreenPreview() {
    // The preview is wrapped in NowTheme so it uses the app's theme.
    NowTheme(ComposableSingletonsMainActivityKt.getStartedPreviewContent)
}

@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
fun NowDashboardScreenPreview() {
    // Wrapped in NowTheme like the other preview, since the dashboard reads its text styles from
    // MaterialTheme.typography.
    NowTheme(ComposableSingletonsMainActivityKt.dashboardPreviewContent)
}
