/*
 * Renders a profile-editing form with a top bar holding back and save actions, a tappable circular
 * avatar that opens the system photo picker, name and username text fields, and an optional error
 * line. Only the in-progress text of the two fields is held here. Saving, avatar upload, loading
 * and errors are all driven from outside through parameters and callbacks. A picked image is
 * handed upward at once through onAvatarChange. Progress and results appear only when the caller
 * recomposes with new isLoading, error or currentAvatarUrl values.
 */
package com.taldenix.now.presentation.screen.account

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray500
import com.taldenix.now.ui.theme.NowGray900
import com.taldenix.now.ui.theme.NowSurfaceVariant
import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft
import compose.icons.tablericons.Camera
import compose.icons.tablericons.Check

/**
 * Treats its parameters as the source of truth and keeps local state only for unsaved field edits
 * and for whether the avatar image failed to load, so it can be previewed or reused with plain
 * values and lambdas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(
    currentUsername: String,
    currentName: String,
    currentAvatarUrl: String?,
    isLoading: Boolean,
    error: String?,
    onSave: (username: String, name: String?) -> Unit,
    onAvatarChange: (Uri) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on currentUsername, so when the caller passes a different value the local edit is
    // replaced and any unsaved typing is dropped. If the same value comes back on recomposition,
    // the typed text survives.
    var username by remember(currentUsername) { mutableStateOf(currentUsername) }
    // Same keyed reset as username. This holds a non-null String, so onSave always receives a name
    // here, possibly an empty one, even though its parameter type allows null.
    var name by remember(currentName) { mutableStateOf(currentName) }

    // The launcher is registered on every composition so it exists before any tap can launch it.
    // The picker returns null when the user cancels, and that case is ignored, so onAvatarChange
    // only ever receives a real Uri.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> uri?.let { onAvatarChange(it) } }
    )

    // verticalScroll comes before padding, so the padding is part of the scrolled content rather
    // than a fixed frame around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NowBlack)
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 56.dp, end = 20.dp, bottom = 48.dp),
    ) {
        // ── Top bar ──────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    TablerIcons.ArrowLeft,
                    contentDescription = "Back",
                    tint = Color.White,
                )
            }
            Spacer(Modifier.width(16.dp))
            Text(
                text = "EDIT PROFILE",
                style = MaterialTheme.typography.labelSmall,
                color = NowGray500,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp,
            )
            // The weighted spacer takes all leftover width, pushing the spinner or save button to
            // the right edge.
            Spacer(Modifier.weight(1f))
            // While isLoading is true the save button is replaced by the spinner, so onSave cannot
            // be fired again until the caller clears the flag. Back stays tappable throughout.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                // Sends the field text exactly as typed, with no trimming or validation. Any
                // checks and the resulting error message come back from the caller.
                IconButton(onClick = { onSave(username, name) }) {
                    Icon(
                        TablerIcons.Check,
                        contentDescription = "Save",
                        tint = Color.White,
                    )
                }
            }
        }

        Spacer(Modifier.height(40.dp))

        // ── Avatar picker ────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(120.dp)
                .clickable { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(NowSurfaceVariant)
                    .border(1.dp, Color.White.copy(alpha = 0.15f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Keyed on currentAvatarUrl, so a new URL gets a fresh attempt. For example, if
                // URL A fails, the camera icon shows; when the caller then passes URL B, the flag
                // resets to false and AsyncImage tries B.
                var imageLoadFailed by remember(currentAvatarUrl) { mutableStateOf(false) }
                // isNullOrBlank covers null, empty and whitespace-only URLs. Together with the
                // failure flag, this means the circle shows the camera placeholder instead of an
                // empty background whenever there is no usable image.
                if (currentAvatarUrl.isNullOrBlank() || imageLoadFailed) {
                    Icon(
                        TablerIcons.Camera,
                        contentDescription = "Add Photo",
                        tint = NowGray500,
                        modifier = Modifier.size(36.dp),
                    )
                } else {
                    AsyncImage(
                        model = currentAvatarUrl,
                        contentDescription = "Avatar",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                        onError = { imageLoadFailed = true },
                    )
                }
            }
            // Camera badge
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .align(Alignment.BottomEnd)
                    .clip(CircleShape)
                    .background(NowGray900)
                    .border(2.dp, NowBlack, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // This badge is declared after the avatar circle, so it paints on top at the
                // bottom-end corner. It has no click handler of its own, and taps fall through to
                // the outer box that launches the picker.
                Icon(
                    TablerIcons.Camera,
                    contentDescription = "Change Photo",
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
            }
        }

        Spacer(Modifier.height(48.dp))

        // ── Name ─────────────────────────────────────────────────────────
        Text(
            text = "NAME",
            style = MaterialTheme.typography.labelSmall,
            color = NowGray500,
            letterSpacing = 1.sp,
        )
        Spacer(Modifier.height(8.dp))
        // Setting both indicator colors to transparent removes the underline, leaving only the
        // rounded container as the field's outline.
        TextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color.White,
                focusedContainerColor = NowSurfaceVariant,
                unfocusedContainerColor = NowSurfaceVariant,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            shape = RoundedCornerShape(12.dp),
        )

        Spacer(Modifier.height(32.dp))

        // ── Username ─────────────────────────────────────────────────────
        Text(
            text = "USERNAME",
            style = MaterialTheme.typography.labelSmall,
            color = NowGray500,
            letterSpacing = 1.sp,
        )
        Spacer(Modifier.height(8.dp))
        // The "#" prefix is only drawn beside the text and is not part of the value, so typing
        // "sam" shows "#sam" while onSave receives "sam".
        TextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            prefix = {
                Text(
                    "#",
                    color = NowGray500,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                )
            },
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color.White,
                focusedContainerColor = NowSurfaceVariant,
                unfocusedContainerColor = NowSurfaceVariant,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            shape = RoundedCornerShape(12.dp),
        )

        // The spacer sits inside the check, so no gap is left when there is no error. Editing the
        // fields does not clear the message; it stays until the caller passes null.
        if (error != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = error,
                color = NowError,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}
