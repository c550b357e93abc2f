package com.taldenix.now.presentation.screen.camera

import androidx.camera.video.Recording
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Waits until the pointer is released or the gesture is cancelled, then stops the active recording.
 */
internal suspend fun AwaitPointerEventScope.stopRecordingOnRelease(recording: MutableState<Recording?>) {
    // The result is ignored, so a cancelled gesture stops recording just like a release.
    waitForUpOrCancellation()
    // Null when no recording is active; then nothing is stopped.
    recording.value?.stop()
}
