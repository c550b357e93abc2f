/*
 * Hands photo capture off to the phone's own camera app and reports the saved image file back
 * through onPhotoCaptured. Tapping Open Camera runs launchCamera, which creates an empty JPEG in
 * the app cache, stores its path in saveable state and passes a FileProvider content URI to the
 * TakePicture launcher. The result callback reads that stored path back, so the path must be set
 * before the launch. A second button opens a dialog offering the in-app camera once or turning the
 * outside camera option off, each through a caller-supplied callback.
 */
package com.taldenix.now.presentation.screen.camera

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray500
import com.taldenix.now.ui.theme.NowSurfaceVariant
import java.io.File

/**
 * Camera screen that lets the user capture a moment photo using the phone's native camera app.
 */
@Composable
fun ExternalCameraScreen(
    onPhotoCaptured: (File) -> Unit,
    onUseInAppOnce: () -> Unit,
    onDisableSetting: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // rememberSaveable keeps the path across activity recreation while the camera app is in front,
    // so the result callback can still find the file afterwards.
    val photoPath = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so an open dialog is not restored after recreation.
    val showInAppDialog = remember { mutableStateOf(false) }

    // TakePicture reports only a Boolean, so the file's location has to come from photoPath rather
    // than from the result.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
        onResult = { success ->
            Log.d("ExternalCamera", "TakePicture result: success=$success, path=${photoPath.value}")
            if (success) {
                // With no stored path there is nothing to open, so the callback ends without
                // calling onPhotoCaptured.
                val path = photoPath.value ?: return@rememberLauncherForActivityResult
                val file = File(path)
                // launchCamera has already created the file empty, so exists() alone would pass
                // even if nothing was written. For example, a new moment_<millis>.jpg starts at 0
                // bytes and only reaches onPhotoCaptured once the camera app has filled it.
                if (file.exists() && file.length() > 0) {
                    onPhotoCaptured(file)
                } else {
                    // A missing or empty file is only logged, and the user stays on this screen
                    // with both buttons available.
                    Log.e("ExternalCamera", "Captured photo file not found or empty at: $path")
                }
            }
            // If cancelled (result=false), silently stay on screen — user can try again
        }
    )

    // The label is aligned to the top of the black full-screen box and the buttons to the bottom.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(NowBlack)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 56.dp)
                .align(Alignment.TopCenter),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "OUTSIDE CAMERA",
                style = MaterialTheme.typography.labelSmall,
                color = NowGray500,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 40.dp)
                .align(Alignment.BottomCenter),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each tap calls launchCamera again, which makes a fresh file and replaces the stored
            // path.
            Button(
                onClick = { launchCamera(context, launcher, photoPath) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = NowBlack
                )
            ) {
                Text(
                    text = "📸  Open Camera",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // This only opens the dialog; leaving the screen is up to the callbacks chosen inside
            // it.
            Button(
                onClick = { showInAppDialog.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = NowSurfaceVariant,
                    contentColor = Color.White
                ),
                border = androidx.compose.foundation.BorderStroke(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.15f)
                )
            ) {
                Text(
                    text = "📷  Use In-App Camera Instead",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White.copy(alpha = 0.85f)
                )
            }
        }
    }

    // The dialog is composed only while the flag is true, and every way out clears it.
    if (showInAppDialog.value) {
        // All three actions sit in confirmButton as a full-width column, so dismissButton is left
        // null. A tap outside or a back press only closes the dialog, the same as Cancel.
        AlertDialog(
            onDismissRequest = { showInAppDialog.value = false },
            title = { Text("Switch to In-App Camera?", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    text = "Would you like to use the in-app camera this time, or permanently disable the outside camera option in Settings?",
                    style = MaterialTheme.typography.bodyMedium,
                    color = NowGray500
                )
            },
            confirmButton = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The flag is cleared before the callback runs, so the dialog is closed even
                    // if the caller keeps this screen shown.
                    Button(
                        onClick = {
                            showInAppDialog.value = false
                            onUseInAppOnce()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = NowBlack
                        )
                    ) {
                        Text("Use In-App Camera (This Time)", fontWeight = FontWeight.Bold)
                    }
                    // Hands the setting change to the caller; this screen does not store the
                    // preference itself.
                    Button(
                        onClick = {
                            showInAppDialog.value = false
                            onDisableSetting()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = NowSurfaceVariant,
                            contentColor = Color.White
                        ),
                        border = androidx.compose.foundation.BorderStroke(
                            width = 1.dp,
                            color = Color.White.copy(alpha = 0.15f)
                        )
                    ) {
                        Text("Disable Outside Camera in Settings", fontWeight = FontWeight.Medium)
                    }
                    // Closes the dialog without calling either callback.
                    TextButton(
                        onClick = { showInAppDialog.value = false },
                        modifier = Modifier.fillMaxWidth().height(44.dp)
                    ) {
                        Text("Cancel", color = NowGray500)
                    }
                }
            },
            dismissButton = null,
            shape = RoundedCornerShape(20.dp),
            containerColor = Color(0xFF141414),
            modifier = Modifier.border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(20.dp))
        )
    }
}

/**
 * Prepares a writable target file for the camera app and launches it. Any failure along the way is
 * turned into a log entry and a toast.
 */
private fun launchCamera(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoPath: MutableState<String?>
) {
    try {
        // The return value of mkdirs is ignored because it is false when the folder already
        // exists, which is the normal case after the first launch.
        val photoDir = File(context.cacheDir, "camera_moments").apply { mkdirs() }
        // The name uses the current time in milliseconds, so separate launches normally get
        // separate files.
        val photoFile = File(photoDir, "moment_${System.currentTimeMillis()}.jpg").apply {
            // If two launches fall in the same millisecond, the existing file is reused rather
            // than created again.
            if (!exists()) createNewFile()
        }
        // The path is stored before launch so the result callback can read it back. If a later
        // step throws, the path still points at the new empty file, but no result arrives for it.
        photoPath.value = photoFile.absolutePath

        // Another app cannot write to a raw cache path, so the file is exposed as a content URI.
        // getUriForFile throws if no FileProvider with this authority covers the camera_moments
        // folder.
        val photoUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            photoFile
        )
        launcher.launch(photoUri)
    } catch (e: Exception) {
        // This catches file creation errors, URI errors, and launch failures such as no camera app
        // being available.
        Log.e("ExternalCamera", "Failed to launch camera intent", e)
        // The toast shows the exception's localized message, which can be null.
        android.widget.Toast.makeText(
            context,
            "Could not open camera: ${e.localizedMessage}",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}
