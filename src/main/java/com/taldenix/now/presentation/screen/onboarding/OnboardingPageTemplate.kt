/*
 * Builds the shared frame for every sign-up step, plus the field pieces the steps put inside it.
 * OnboardingPageTemplate lays out a fixed column: the heading text, the step's own content,
 * flexible space, then the primary button with an optional slot beneath it. OnboardingTextField
 * and the phone picker both take their colors from onboardingFieldColors, so every field on these
 * pages looks alike. OnboardingError draws a step's message under its field, or nothing at all.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray500
import com.taldenix.now.ui.theme.NowGray700
import com.taldenix.now.ui.theme.NowGray800

/**
 * One sign-up page: title and description at the top, the step's content, and the main button
 * with extraContent under it at the bottom.
 */
@Composable
fun OnboardingPageTemplate(
    title: String,
    description: String,
    buttonText: String,
    onButtonClick: () -> Unit,
    isButtonEnabled: Boolean = true,
    extraContent: @Composable () -> Unit = {},
    content: @Composable () -> Unit
) {
    // imePadding comes before the 24dp padding. When the keyboard opens, the whole column shrinks
    // from the bottom, so the button, held down by the weighted spacer, rises above the keyboard
    // instead of being covered.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NowBlack)
            .imePadding()
            .padding(24.dp)
    ) {
        Spacer(Modifier.height(48.dp))
        Text(title, color = Color.White, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(description, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(32.dp))
        content()
        // This spacer takes all the height left after the fixed parts, which pins the button and
        // extraContent to the bottom. If content is taller than the space, the spacer gets zero
        // height, because the column does not scroll.
        Spacer(Modifier.weight(1f))
        // The disabled colors come from the theme grays. A step that passes isButtonEnabled =
        // false, as PhoneStep does while loading, shows a gray pill instead of the white one.
        Button(
            onClick = onButtonClick,
            enabled = isButtonEnabled,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White,
                contentColor = Color.Black,
                disabledContainerColor = NowGray800,
                disabledContentColor = NowGray500
            )
        ) {
            Text(buttonText, style = MaterialTheme.typography.labelLarge)
        }
        // extraContent is centered in a full-width box 8dp under the button. With the default
        // empty lambda, the box still adds that 8dp of padding.
        Box(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
            extraContent()
        }
    }
}

/**
 * A single-line white-on-black field; onImeAction runs for whichever imeAction the keyboard shows.
 */
@Composable
fun OnboardingTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    onImeAction: () -> Unit = {},
    prefix: (@Composable () -> Unit)? = null
) {
    // With singleLine, the action key never inserts a line break and fires keyboardActions
    // instead. A non-null prefix is drawn inside the field before the text and is never part of
    // value.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        prefix = prefix,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        shape = RoundedCornerShape(16.dp),
        colors = onboardingFieldColors()
    )
}

/**
 * One color set serves every onboarding field, including the bare OutlinedTextFields in
 * CountryPickerField. Colors not listed, such as the container and error colors, keep the Material
 * defaults.
 */
@Composable
internal fun onboardingFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = Color.White,
    unfocusedBorderColor = NowGray700,
    focusedLabelColor = Color.White,
    unfocusedLabelColor = NowGray500,
    focusedPlaceholderColor = NowGray700,
    unfocusedPlaceholderColor = NowGray700,
    cursorColor = Color.White
)

/** The error line under a step's field, as OTPStep shows it. */
@Composable
internal fun OnboardingError(error: String?) {
    // A null error draws nothing and reserves no space, so the column grows by one text line when
    // a message appears.
    if (error != null) {
        Text(
            text = error,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = 16.dp, top = 4.dp)
        )
    }
}
