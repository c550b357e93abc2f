package com.taldenix.now.presentation.screen.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowGray500
import compose.icons.TablerIcons
import compose.icons.tablericons.AdjustmentsHorizontal
import compose.icons.tablericons.CameraPlus
import compose.icons.tablericons.DeviceMobile

/**
 * Content of the "Open Camera App" button.
 */
val openCameraAppButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = TablerIcons.CameraPlus,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = NowBlack
    )
    Spacer(modifier = Modifier.width(10.dp))
    Text(
        text = "Open Camera App",
        color = NowBlack,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * Content of the "Take it here" button.
 */
val takeItHereButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = TablerIcons.DeviceMobile,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White
    )
    Spacer(modifier = Modifier.width(10.dp))
    Text(
        text = "Take it here",
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Title of the "take the moment here" dialog.
 */
val takeMomentHereTitle: @Composable () -> Unit = {
    Text(
        text = "Take Moment Here?",
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Body text explaining that the outside camera setting is enabled.
 */
val outsideCameraEnabledText: @Composable () -> Unit = {
    Text(
        text = "You currently have Outside Camera enabled in your App Settings.",
        color = NowGray400,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Content of the "Use it for only one time" button.
 */
val useOnceButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Use it for only one time",
        color = NowBlack,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Content of the "Disable the setting" button.
 */
val disableSettingButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = TablerIcons.AdjustmentsHorizontal,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color.White
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "Disable the setting",
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Content of the cancel text button.
 */
val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Cancel",
        color = NowGray500,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    )
}
