/*
 * Turns taps on the camera preview into photo captures and long presses into video recordings, and
 * hands each saved file to the same onPhotoCaptured callback. A long press rebinds the camera with
 * video added, records into the cache directory and stores the Recording in shared state. Recorder
 * events then update isRecording and recordingTimeMs, and the Finalize event restores the
 * photo-only binding and passes the file on. A tap sets isCapturing and leaves its completion to
 * PhotoSaveCallback.
 */
package com.taldenix.now.presentation.screen.camera

import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File

/**
 * The MutableState parameters are owned by the caller and written here, so whoever holds them sees
 * recording, elapsed time and capture progress.
 */
class CaptureGestureHandler(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val cameraSelector: CameraSelector,
    private val preview: Preview,
    private val imageCapture: ImageCapture,
    private val videoCapture: VideoCapture<Recorder>,
    private val onPhotoCaptured: (File) -> Unit,
    private val isRecording: MutableState<Boolean>,
    private val recordingTimeMs: MutableIntState,
    private val recording: MutableState<Recording?>,
    private val isCapturing: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * One detectTapGestures call covers both gestures, so a press becomes either a tap or a long
     * press, never both.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = {
                val cameraProvider = ProcessCameraProvider.getInstance(context).get()
                // Binds preview and photo capture alone again, after a recording ends or fails to
                // start.
                fun restorePhotoBinding() {
                    try {
                        // Unbinding first clears the video use case, so only preview and
                        // imageCapture stay bound afterwards.
                        cameraProvider.unbindAll()
                        cameraProvider.bindToLifecycle(
                            lifecycleOwner,
                            cameraSelector,
                            preview,
                            imageCapture
                        )
                    } catch (e: Exception) {
                        // A failed rebind is only logged, which can leave the camera unbound until
                        // something binds it again.
                        Log.e("CameraScreen", "Re-binding after video failed", e)
                    }
                }
                try {
                    // Rebind with the video use case added before recording.
                    cameraProvider.unbindAll()
                    // Any exception from binding or starting is caught below, no recording is
                    // stored, and the photo-only binding is restored.
                    cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        preview,
                        imageCapture,
                        videoCapture
                    )

                    // The name comes from the current millisecond time; the .mp4 extension keeps
                    // it apart from a photo taken in the same millisecond.
                    val videoFile = File(context.cacheDir, "now_moment_${System.currentTimeMillis()}.mp4")
                    val outputOptions = FileOutputOptions.Builder(videoFile).build()
                    // No audio is enabled on the pending recording, so the file holds video only;
                    // event callbacks run on the main executor, which keeps these state writes on
                    // the main thread.
                    val videoRecording = videoCapture.output
                        .prepareRecording(context, outputOptions)
                        .start(ContextCompat.getMainExecutor(context)) { event ->
                            when (event) {
                                is VideoRecordEvent.Start -> {
                                    // Recording counts as started only once the recorder reports
                                    // Start, not when start() returns.
                                    isRecording.value = true
                                    recordingTimeMs.intValue = 0
                                }

                                is VideoRecordEvent.Status -> {
                                    // Nanoseconds become milliseconds by integer division, e.g.
                                    // 12_345_678_900 ns gives 12_345 ms; the 30-second limit keeps
                                    // the value well inside Int range.
                                    val durationMs =
                                        (event.recordingStats.recordedDurationNanos / 1_000_000L).toInt()
                                    recordingTimeMs.intValue = durationMs

                                    // Stop automatically after 30 seconds.
                                    if (recordingTimeMs.intValue >= 30_000) {
                                        // Stopping uses the Recording kept in shared state; the
                                        // recorder then sends Finalize, which does the cleanup.
                                        recording.value?.stop()
                                    }
                                }

                                is VideoRecordEvent.Finalize -> {
                                    isRecording.value = false
                                    // The photo-only binding is restored whether or not the
                                    // recording succeeded.
                                    restorePhotoBinding()

                                    // Only an error-free Finalize passes the file on; on error
                                    // nothing is delivered.
                                    if (!event.hasError()) {
                                        onPhotoCaptured(videoFile)
                                    } else {
                                        Log.e(
                                            "CameraScreen",
                                            "Video recording failed: ${event.error}"
                                        )
                                    }
                                }
                            }
                        }
                    // Stored so the 30-second check and any other holder of this state can stop
                    // the recording.
                    recording.value = videoRecording

                } catch (exception: Exception) {
                    Log.e("CameraScreen", "Video binding failed", exception)
                    // Restores the photo binding here because no Finalize event will follow a
                    // failed bind or start.
                    restorePhotoBinding()
                }
            },
            onTap = {
                isCapturing.value = true
                val photoFile = File(context.cacheDir, "now_moment_${System.currentTimeMillis()}.jpg")
                val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

                imageCapture.takePicture(
                    outputOptions,
                    ContextCompat.getMainExecutor(context),
                    PhotoSaveCallback(onPhotoCaptured, photoFile, isCapturing)
                )
            }
        )
    }
}
