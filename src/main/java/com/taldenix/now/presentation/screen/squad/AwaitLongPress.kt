/*
 * Waits the platform long-press timeout, then marks the press as long and sets the shared paused
 * state.
 */
package com.taldenix.now.presentation.screen.squad

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun awaitLongPress(
    scope: AwaitPointerEventScope,
    isLongPress: Ref.BooleanRef,
    isPaused: MutableState<Boolean>
) {
    // If the job is cancelled during this delay, neither flag changes.
    delay(scope.viewConfiguration.longPressTimeoutMillis)
    isLongPress.element = true
    isPaused.value = true
}
