/*
 * Hides the screenshot warning 3.5 seconds later, doing nothing if it is already hidden.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideScreenshotWarningAfterDelay(showScreenshotWarning: MutableState<Boolean>) {
    if (showScreenshotWarning.value) {
        delay(3500)
        showScreenshotWarning.value = false
    }
}
