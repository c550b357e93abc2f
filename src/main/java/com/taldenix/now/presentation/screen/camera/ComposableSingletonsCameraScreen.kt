package com.taldenix.now.presentation.screen.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import compose.icons.TablerIcons
import compose.icons.tablericons.CameraRotate

/**
 * Content of the permission request button.
 */
val grantPermissionButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Grant Permission")
}

/**
 * Icon of the switch camera button.
 */
val switchCameraIcon: @Composable () -> Unit = {
    Icon(
        imageVector = TablerIcons.CameraRotate,
        contentDescription = "Switch Camera",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}
