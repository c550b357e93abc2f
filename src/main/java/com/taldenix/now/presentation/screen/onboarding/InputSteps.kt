/*
 * Builds the onboarding steps: three single-field input steps (username, name, email) on a shared
 * page template, then two full-screen choice steps for contacts and the official squad. Each input
 * step only reports edits and Next presses upward. The caller owns the field value, the loading
 * flag and any error text. Next is enabled only for a non-blank value and, where a check runs,
 * only while it is not loading.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowGray800
import com.taldenix.now.ui.theme.NowSurfaceVariant

@Composable
fun UsernameStep(
    username: String,
    onUsernameChange: (String) -> Unit,
    isLoading: Boolean,
    error: String? = null,
    onNext: () -> Unit
) {
    // The same condition gates both the button and the keyboard action, so the keyboard's Next
    // cannot get past a blank value or an unfinished check; whitespace alone counts as blank.
    val canContinue = username.isNotBlank() && !isLoading
    // While loading, the label reads "Checking..." and the button is disabled, so the button
    // cannot call onNext again during a check.
    OnboardingPageTemplate(
        title = "Pick a username.",
        description = "This is how your squad sees you.",
        buttonText = if (isLoading) "Checking..." else "Next.",
        onButtonClick = onNext,
        isButtonEnabled = canContinue
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            OnboardingTextField(
                value = username,
                onValueChange = onUsernameChange,
                label = "Username",
                placeholder = "username",
                imeAction = ImeAction.Next,
                onImeAction = { if (canContinue) onNext() },
                prefix = atSymbolLabel
            )
            // Sits in the same column as the field, so any error it renders appears directly
            // beneath it.
            OnboardingError(error)
        }
    }
}

@Composable
fun NameStep(
    name: String,
    onNameChange: (String) -> Unit,
    onNext: () -> Unit
) {
    // This step has no loading state because the name is not checked; Next depends only on the
    // text being non-blank.
    OnboardingPageTemplate(
        title = "What's your name?",
        description = "Your squad will see it next to your moments.",
        buttonText = "Next.",
        onButtonClick = onNext,
        isButtonEnabled = name.isNotBlank()
    ) {
        // Unlike the username field, no prefix is passed.
        OnboardingTextField(
            value = name,
            onValueChange = onNameChange,
            label = "Name",
            placeholder = "Your name",
            imeAction = ImeAction.Next,
            onImeAction = { if (name.isNotBlank()) onNext() }
        )
    }
}

@Composable
fun EmailStep(
    email: String,
    onEmailChange: (String) -> Unit,
    isLoading: Boolean,
    error: String? = null,
    onNext: () -> Unit
) {
    // Only a non-blank value is required; the email's format is not checked in this step.
    val canContinue = email.isNotBlank() && !isLoading
    OnboardingPageTemplate(
        title = "Your email.",
        description = "For your account only. Never shown to your squad.",
        buttonText = if (isLoading) "Checking..." else "Next.",
        onButtonClick = onNext,
        isButtonEnabled = canContinue
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The email keyboard type only changes the keyboard layout. No imeAction is passed, so
            // the field's own default applies.
            OnboardingTextField(
                value = email,
                onValueChange = onEmailChange,
                label = "Email",
                placeholder = "you@example.com",
                keyboardType = KeyboardType.Email,
                onImeAction = { if (canContinue) onNext() }
            )
            OnboardingError(error)
        }
    }
}

/**
 * Contacts are not read: every button here moves on.
 */
@Composable
fun ContactsSyncStep(onSkip: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NowBlack)
            .padding(24.dp)
    ) {
        TextButton(onClick = onSkip, modifier = Modifier.align(Alignment.End), content = skipForNowFaintButton)
        Spacer(Modifier.height(8.dp))
        Text("Find your friends.", color = Color.White, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        contactsDescription()
        // The weighted spacer pushes the button and the lower skip text to the bottom of the
        // screen.
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onSkip,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NowGray800),
            content = gotItButton
        )
        TextButton(onClick = onSkip, modifier = Modifier.align(Alignment.CenterHorizontally), content = skipForNowMutedButton)
    }
}

/**
 * memberCount is shown as given. Joining and postponing are separate callbacks, so the caller
 * decides what each one does.
 */
@Composable
fun OfficialSquadSuggestionStep(
    memberCount: Int,
    onJoinOfficialSquad: () -> Unit,
    onCreateSquadLater: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NowBlack)
            .padding(24.dp)
    ) {
        Spacer(Modifier.height(48.dp))
        Text("Join the community.", color = Color.White, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "No squad yet? Start in the official NOW squad while your friends join.",
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(32.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(NowSurfaceVariant)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The 18 dp verified badge comes from the shared badge helper and sits beside the
            // squad name.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("NOW Official", color = Color.White, style = MaterialTheme.typography.titleMedium)
                VerifiedBadge(size = 18.dp)
            }
            Text("$memberCount members", color = NowGray400, style = MaterialTheme.typography.bodyMedium)
        }
        // Takes the remaining height so the join and later buttons stay at the bottom.
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onJoinOfficialSquad,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White),
            content = joinNowButton
        )
        // Unlike the button above, its label is written inline, at 60% white.
        TextButton(onClick = onCreateSquadLater, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Text("Create my own squad later", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
