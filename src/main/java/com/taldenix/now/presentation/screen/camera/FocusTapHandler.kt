/*
 * Handles taps on the camera preview by asking the camera to focus and meter at the tapped point
 * and by showing an animated focus ring there. The tap offset becomes a metering point through the
 * current PreviewView's factory. A coroutine in the supplied scope then animates the ring's alpha
 * and scale and clears focusPoint at the end. Taps that come before a PreviewView exists are
 * ignored.
 */
package com.taldenix.now.presentation.screen.camera

import androidx.camera.core.CameraControl
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FocusTapHandler(
    private val coroutineScope: CoroutineScope,
    private val previewView: MutableState<PreviewView?>,
    private val cameraControl: MutableState<CameraControl?>,
    private val focusPoint: MutableState<Offset?>,
    private val focusRingAlpha: Animatable<Float, AnimationVector1D>,
    private val focusRingScale: Animatable<Float, AnimationVector1D>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Local to this invoke call, so it carries the running ring animation from one tap to the
        // next.
        var focusJob: Job? = null
        detectTapGestures { offset ->
            val view = previewView.value ?: return@detectTapGestures
            val factory = view.meteringPointFactory
            // Maps view coordinates to a metering point for the camera.
            val point = factory.createPoint(offset.x, offset.y)
            val action = FocusMeteringAction.Builder(point).build()
            // If no CameraControl is set yet, focusing is skipped but the ring still shows.
            cameraControl.value?.startFocusAndMetering(action)

            focusPoint.value = offset

            // Show the focus ring, shrink it into place, then fade it out. A new tap cancels the
            // previous tap's animation so it cannot fade or clear the new ring.
            focusJob?.cancel()
            focusJob = coroutineScope.launch {
                focusRingAlpha.snapTo(1f)
                focusRingScale.snapTo(1.5f)
                // The shrink runs in a child coroutine, so the one-second delay starts at once.
                // The ring fades about 1000 ms after the tap and is gone at about 1300 ms.
                launch {
                    focusRingScale.animateTo(1f, tween(300))
                }
                delay(1000)
                focusRingAlpha.animateTo(0f, tween(300))
                // Reached only if the animation finishes; a cancelled job leaves focusPoint to the
                // newer tap.
                focusPoint.value = null
            }
        }
    }
}
