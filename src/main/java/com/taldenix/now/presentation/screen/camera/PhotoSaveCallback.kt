/*
 * Finishes a photo capture started by takePicture: both outcomes clear isCapturing, and only a
 * successful save hands the file to onPhotoCaptured.
 */
package com.taldenix.now.presentation.screen.camera

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File

class PhotoSaveCallback(
    private val onPhotoCaptured: (File) -> Unit,
    private val photoFile: File,
    private val isCapturing: MutableState<Boolean>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // The flag is cleared before the callback runs.
        isCapturing.value = false
        onPhotoCaptured(photoFile)
    }

    override fun onError(exc: ImageCaptureException) {
        isCapturing.value = false
        Log.e("CameraScreen", "Photo capture failed: ${exc.message}", exc)
    }
}
