/*
 * Shows a form where the user types a squad name and passes it to the caller through
 * onCreateSquad. The caller supplies the loading and error state as parameters, so the only state
 * this screen keeps is the typed name. Edits that would make the name longer than 30 characters
 * are dropped. The create button is enabled only while the name is 2 to 30 characters long and no
 * request is loading. Every change to the name runs an effect that asks the caller to clear any
 * error on screen. The preview function wraps its content in NowTheme.
 */
package com.taldenix.now.presentation.screen.squad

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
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
import com.taldenix.now.ui.theme.fadeSlideIn

import compose.icons.TablerIcons
import compose.icons.tablericons.Bolt
import compose.icons.tablericons.Target

/**
 * The caller should set isLoading to true while the create request runs, because that flag
 * disables both the field and the button. The caller must also reset error to null from
 * onClearError, or the message keeps showing.
 */
@Composable
fun CreateSquadScreen(
    isLoading: Boolean = false,
    error: String? = null,
    onCreateSquad: (String) -> Unit,
    onBack: () -> Unit,
    onClearError: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Held with remember and not rememberSaveable, so the text lasts only while this composition
    // does and starts empty each time the screen is composed afresh.
    var name by remember { mutableStateOf("") }
    // Length counts characters and includes spaces, so "A" gives false and "Wolves" gives true.
    // The upper bound repeats the 30-character cap already enforced by the text field.
    val canCreate = name.length in 2..30

    // Keyed on name, so the effect also runs once on first composition with the empty name. That
    // means an error already present when the screen appears also triggers onClearError.
    LaunchedEffect(name) {
        // Reads error as it stood in the composition that launched the effect. The effect is not
        // keyed on error, so a new error arriving without a name change does not restart it.
        if (error != null) onClearError()
    }

    // The background is applied before the padding, so the gradient also fills the 24dp border
    // around the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(NowBlack, Color(0xFF050505), Color(0xFF0A0A0A))
                )
            )
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(16.dp))

        // Header row: back button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
        ) {
            // The clip comes before the background so the surface colour is drawn as a 40dp
            // circle. The icon itself comes from getBackIcon().
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(NowSurfaceVariant),
                content = ComposableSingletonsCreateSquadScreenKt.getBackIcon()
            )
        }

        // Icon
        Icon(
            imageVector = TablerIcons.Target,
            contentDescription = "Create Squad",
            tint = Color.White,
            modifier = Modifier
                .size(64.dp)
                .fadeSlideIn(0)
        )

        Spacer(Modifier.height(16.dp))

        // Title
        Text(
            text = "Create Your Squad",
            color = NowGray200,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.fadeSlideIn(1)
        )

        Text(
            text = "5-8 soldiers. One mission.\nSurvive together or die alone.",
            color = NowGray400,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .padding(top = 8.dp)
                .fadeSlideIn(2),
            textAlign = TextAlign.Center
        )

        // The text field below rejects an entire edit, including a paste, when the result would
        // pass 30 characters, rather than cutting it to fit. The counter turns NowError under 2
        // characters, so "1/30" shows red and "2/30" shows gray.
        Spacer(Modifier.height(48.dp))

        // Squad name input
        OutlinedTextField(
            value = name,
            onValueChange = { if (it.length <= 30) name = it },
            modifier = Modifier
                .fillMaxWidth()
                .fadeSlideIn(3),
            enabled = !isLoading,
            label = ComposableSingletonsCreateSquadScreenKt.getSquadNameLabel(),
            placeholder = ComposableSingletonsCreateSquadScreenKt.getSquadNamePlaceholder(),
            supportingText = {
                Text(
                    text = "${name.length}/30",
                    color = if (name.length < 2) NowError else NowGray400
                )
            },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = NowGray200,
                unfocusedTextColor = NowGray200,
                focusedBorderColor = Color.White.copy(alpha = 0.8f),
                unfocusedBorderColor = Color.White.copy(alpha = 0.15f),
                focusedContainerColor = Color.White.copy(alpha = 0.05f),
                unfocusedContainerColor = Color.Transparent,
                cursorColor = NowAccent,
                focusedLabelColor = NowAccent,
                unfocusedLabelColor = NowGray400,
                focusedPlaceholderColor = NowGray400,
                unfocusedPlaceholderColor = NowGray400
            )
        )

        // The info box is static and its text does not depend on any parameter.
        Spacer(Modifier.height(16.dp))

        // "How it works" box
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Color.White.copy(alpha = 0.05f),
                    RoundedCornerShape(16.dp)
                )
                .padding(20.dp)
                .fadeSlideIn(4),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    TablerIcons.Bolt,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = NowAccent
                )
                Text(
                    text = "How it works",
                    color = NowAccent,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            Spacer(Modifier.height(10.dp))
            // The bullet text is fixed and is not tied to the length limits checked in this
            // function.
            Text(
                text = "• You'll get an invite code to share\n" +
                       "• Max 8 members per squad\n" +
                       "• Daily strike at random time\n" +
                       "• Miss it = you're dead for the day\n" +
                       "• Midnight reset, no archives",
                color = NowGray400,
                style = MaterialTheme.typography.bodySmall,
                lineHeight = 22.sp
            )
        }

        // Error message
        error?.let {
            // Appears only while the caller passes a non-null error. The next edit to the name
            // asks the caller to clear it.
            Text(
                text = it,
                color = NowError,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 16.dp)
            )
        }

        // The weighted spacer takes up the leftover height of the full-size column, which pushes
        // the button to the bottom. If the content above fills the screen, the spacer shrinks to
        // nothing.
        Spacer(Modifier.weight(1f))

        // Create button
        val buttonEnabled = canCreate && !isLoading

        // Passes name exactly as typed, without trimming. The button is disabled while loading, so
        // a second tap cannot send a duplicate request until isLoading goes back to false.
        Button(
            onClick = { onCreateSquad(name) },
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .fadeSlideIn(5),
            enabled = buttonEnabled,
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = Color.Black,
                disabledContainerColor = Color.White.copy(alpha = 0.15f),
                disabledContentColor = Color.Black.copy(alpha = 0.4f)
            )
        ) {
            // The spinner replaces the label inside the button, so the button keeps its 58dp
            // height while a request runs.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp,
                    color = Color.Black
                )
            } else {
                Text(
                    text = "CREATE SQUAD",
                    style = MaterialTheme.typography.labelLarge,
                    color = Color.Black
                )
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Renders on a black preview background, with the content from getCreateSquadPreview() placed
 * inside NowTheme.
 */
@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
fun CreateSquadScreenPreview() {
    NowTheme(ComposableSingletonsCreateSquadScreenKt.getCreateSquadPreview())
}
