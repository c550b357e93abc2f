package com.taldenix.now.presentation.screen.camera

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowError
import java.io.File

/**
 * In-app CameraX camera: tap the shutter for a photo, hold it for a video of up to 30 seconds,
 * tap the preview to focus.
 */
@Composable
fun CameraScreen(onPhotoCaptured: (File) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val hasPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission.value = it
    }
    LaunchedEffect(Unit) { if (!hasPermission.value) permissionLauncher.launch(Manifest.permission.CAMERA) }

    Box(Modifier.fillMaxSize().background(NowBlack)) {
        if (!hasPermission.value) {
            Column(
                Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text("Camera access is needed to post a moment.", color = Color.White)
                Button(
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    content = grantPermissionButtonContent
                )
                Button(onClick = onBack) { Text("Back") }
            }
            return@Box
        }

        val lensFacing = remember { mutableStateOf(CameraSelector.LENS_FACING_BACK) }
        val previewView = remember { mutableStateOf<PreviewView?>(null) }
        val cameraControl = remember { mutableStateOf<CameraControl?>(null) }
        val focusPoint = remember { mutableStateOf<Offset?>(null) }
        val focusRingAlpha = remember { Animatable(0f) }
        val focusRingScale = remember { Animatable(1f) }
        val isRecording = remember { mutableStateOf(false) }
        val recordingTimeMs = remember { mutableIntStateOf(0) }
        val recording = remember { mutableStateOf<Recording?>(null) }
        val isCapturing = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val preview = remember { Preview.Builder().build() }
        val imageCapture = remember { ImageCapture.Builder().build() }
        val videoCapture = remember {
            VideoCapture.withOutput(Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.HD)).build())
        }
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing.value).build()

        DisposableEffect(lensFacing.value) {
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                try {
                    val provider = providerFuture.get()
                    provider.unbindAll()
                    cameraControl.value =
                        provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageCapture).cameraControl
                } catch (e: Exception) {
                    Log.e("CameraScreen", "Camera binding failed", e)
                }
            }, ContextCompat.getMainExecutor(context))
            onDispose { if (providerFuture.isDone) runCatching { providerFuture.get().unbindAll() } }
        }

        AndroidView(
            factory = { ctx -> PreviewView(ctx).also { previewView.value = it; preview.setSurfaceProvider(it.surfaceProvider) } },
            modifier = Modifier.fillMaxSize().pointerInput(Unit, FocusTapHandler(
                scope, previewView, cameraControl, focusPoint, focusRingAlpha, focusRingScale
            ))
        )
        focusPoint.value?.let { point ->
            val ringPx = with(LocalDensity.current) { 32.dp.toPx() }
            Box(
                Modifier
                    .offset { IntOffset((point.x - ringPx).toInt(), (point.y - ringPx).toInt()) }
                    .size(64.dp)
                    .scale(focusRingScale.value)
                    .alpha(focusRingAlpha.value)
                    .border(2.dp, Color.White, CircleShape)
            )
        }
        if (isRecording.value) {
            Text(
                "● ${recordingTimeMs.intValue / 1000}s / 30s",
                color = NowError,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 56.dp)
            )
        }
        IconButton(
            onClick = {
                lensFacing.value = if (lensFacing.value == CameraSelector.LENS_FACING_BACK)
                    CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
            },
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 48.dp, end = 16.dp),
            content = switchCameraIcon
        )
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 48.dp)
                .size(80.dp)
                .border(4.dp, if (isRecording.value) NowError else Color.White, CircleShape)
                .alpha(if (isCapturing.value) 0.5f else 1f)
                .pointerInput(cameraSelector, CaptureGestureHandler(
                    context, lifecycleOwner, cameraSelector, preview, imageCapture, videoCapture,
                    onPhotoCaptured, isRecording, recordingTimeMs, recording, isCapturing
                ))
                .pointerInput(Unit) { awaitPointerEventScope { while (true) stopRecordingOnRelease(recording) } }
        )
    }
}
