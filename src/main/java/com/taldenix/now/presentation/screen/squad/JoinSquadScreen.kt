/*
 * Shows the invite-code entry page and reports the typed code upward; it never checks the code
 * itself. The code lives in remembered state here, while the caller owns isLoading and error. A
 * LaunchedEffect keyed on the code asks the caller to clear its error whenever the code changes.
 * That effect also runs once on first display, so an error already set when the screen appears is
 * cleared straight away. Icons and labels come from the J holder, and the preview wraps J's
 * preview content in NowTheme.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldenix.now.ui.theme.NowAccent
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray200
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowSurfaceVariant
import com.taldenix.now.ui.theme.NowTheme

// Capture-free composable lambdas of this file live in the committed
// ComposableSingletonsJoinSquadScreenKt (named after the class the compiler would emit).
private val J = ComposableSingletonsJoinSquadScreenKt

/** Joining by invite code. Loading and error (e.g. the squad limit) come from the caller. */
@Composable
fun JoinSquadScreen(
    onJoin: (code: String) -> Unit,
    onBack: () -> Unit,
    onClearError: () -> Unit,
    isLoading: Boolean = false,
    error: String? = null,
) {
    // This uses plain remember, not rememberSaveable, so the typed code does not survive a
    // configuration change.
    var code by remember { mutableStateOf("") }
    // As on the create screen: an edit clears the caller's error.
    LaunchedEffect(code) { if (error != null) onClearError() }

    Column(
        Modifier.fillMaxSize().background(NowBlack).statusBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The back button sits in a full-width box so it can align to the start while the column
        // centers everything else.
        Box(Modifier.fillMaxWidth()) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart).size(40.dp).clip(CircleShape).background(NowSurfaceVariant),
                content = J.getBackIcon()
            )
        }
        Spacer(Modifier.height(32.dp))
        Text("Join a Squad", color = NowGray200, style = MaterialTheme.typography.headlineMedium)
        Text(
            "Enter the invite code your squad shared with you.",
            color = NowGray400,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp)
        )
        Spacer(Modifier.height(40.dp))
        // Every edit is upper-cased and trimmed at the ends, so typing " ab c " stores "AB C";
        // inner spaces stay. The field is disabled while loading, which blocks edits and so keeps
        // the error-clearing effect from firing mid-request.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.uppercase().trim() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 24.sp, letterSpacing = 4.sp, textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.White.copy(alpha = 0.8f),
                unfocusedBorderColor = Color.White.copy(alpha = 0.15f),
                cursorColor = NowAccent
            )
        )
        // The caller's error shows under the field until the next code edit asks to clear it.
        error?.let {
            Text(it, color = NowError, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 16.dp))
        }
        // This spacer pushes the join action to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        // While loading, the spinner takes the button's place, so a second join cannot be sent.
        if (isLoading) {
            CircularProgressIndicator(color = Color.White)
        } else {
            // The button is enabled only for a non-blank code. Since edits are trimmed, that means
            // at least one non-space character, and the code goes to onJoin as stored.
            Button(
                onClick = { onJoin(code) },
                enabled = code.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                content = J.getJoinWithCodeLabel()
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
fun JoinSquadScreenPreview() {
    // J supplies the preview's content; the screen's own parameters are not set here.
    NowTheme(J.getJoinSquadPreview())
}
