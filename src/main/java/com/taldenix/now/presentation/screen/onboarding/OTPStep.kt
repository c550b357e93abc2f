/*
 * Renders the verification-code step of onboarding without keeping any state of its own. The
 * caller owns the code, the verifying flag and the error, and this step only reports edits, verify
 * requests and resend requests through callbacks. While a verification is running, the button
 * label changes, resend is disabled and a spinner is shown, so the caller must clear isVerifying
 * to unlock the step again.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun OTPStep(
    otpCode: String,
    onOtpChange: (String) -> Unit,
    phoneNumber: String,
    isVerifying: Boolean,
    error: String? = null,
    onVerify: () -> Unit,
    onResend: () -> Unit
) {
    // The button is enabled only when the code is exactly six characters long and no verification
    // is running. For example, "12345", or "123456" while verifying, keeps it disabled.
    OnboardingPageTemplate(
        title = "Now.",
        description = "Enter the code sent to\n$phoneNumber",
        buttonText = if (isVerifying) "Verifying..." else "Verify.",
        onButtonClick = onVerify,
        isButtonEnabled = otpCode.length == 6 && !isVerifying,
        extraContent = {
            TextButton(
                onClick = onResend,
                enabled = !isVerifying
            ) {
                resendCodeButton()
            }
        },
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An edit longer than six characters is dropped whole rather than truncated, so
                // pasting "1234567" keeps the previous value. Characters are not checked for
                // digits here. The Done key calls onVerify only when the current code has six
                // characters.
                OnboardingTextField(
                    value = otpCode,
                    onValueChange = { if (it.length <= 6) onOtpChange(it) },
                    label = "Verification Code",
                    placeholder = "000000",
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                    onImeAction = { if (otpCode.length == 6) onVerify() }
                )
                
                // The message appears below the field only when the caller passes a non-null
                // error.
                if (error != null) {
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 16.dp, top = 4.dp)
                    )
                }
                
                // The spinner shows only while isVerifying is true.
                if (isVerifying) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(24.dp)
                            .padding(top = 16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                }
            }
        }
    )
}
