/*
 * Shows a new squad's name and invite code, lets the user copy the code to the clipboard, and
 * leads into the squad through onEnterSquad. The only local state is a copied flag. It flips the
 * first time the copy button is used and then shows a note under the button. Two weighted spacers
 * split the free height evenly, which keeps the confirmation block centered and the enter button
 * at the bottom.
 */
package com.taldenix.now.presentation.screen.squad

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldenix.now.ui.theme.NowAccent
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray200
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowTheme

import compose.icons.TablerIcons
import compose.icons.tablericons.CircleCheck

/** Shown once after creating a squad: its invite code, to copy, and the way in. */
@Composable
fun SquadCreatedScreen(squadName: String, inviteCode: String, onEnterSquad: () -> Unit) {
    val context = LocalContext.current
    // The flag is only ever set to true, so the note stays up while the screen is in composition.
    // Plain remember means it goes back to false after a configuration change.
    var copied by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(NowBlack).statusBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.weight(1f))
        Icon(TablerIcons.CircleCheck, null, Modifier.size(72.dp), tint = NowAccent)
        Spacer(Modifier.height(24.dp))
        Text("SQUAD CREATED", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
        Text(squadName, color = NowAccent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp))
        Spacer(Modifier.height(32.dp))
        Text("Share this invite code with your squad", color = NowGray400, style = MaterialTheme.typography.bodyMedium)
        Text(inviteCode, color = Color.White, fontWeight = FontWeight.Black, fontSize = 36.sp, letterSpacing = 6.sp, modifier = Modifier.padding(vertical = 12.dp))
        // Writes a plain-text clip labeled "Invite code" that holds exactly inviteCode, then sets
        // copied. Tapping again re-copies the same text.
        TextButton(
            onClick = {
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Invite code", inviteCode))
                copied = true
            },
            content = copyCodeButtonContent
        )
        // This line adds height, which the two weighted spacers absorb, so the centered block
        // shifts slightly on the first copy.
        if (copied) Text("Copied.", color = NowGray200, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onEnterSquad,
            modifier = Modifier.fillMaxWidth().height(58.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White),
            content = letsGoButtonContent
        )
        Spacer(Modifier.height(24.dp))
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
fun SquadCreatedScreenPreview() {
    // The preview uses fixed content from squadCreatedPreviewContent inside NowTheme.
    NowTheme(squadCreatedPreviewContent)
}
