/*
 * Renders the settings page straight from NowViewModel state and writes every change back through
 * ViewModel calls, holding no state of its own. Camera mode is a radio list over
 * CameraMode.entries. The notification kinds sit under a master switch. The privacy section has
 * the app lock plus one protection switch for each of the user's squads. SettingSwitch is the
 * label-and-switch row these sections share.
 */
package com.taldenix.now.presentation.screen.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldenix.now.data.local.CameraMode
import com.taldenix.now.data.local.NotificationPreferences
import com.taldenix.now.presentation.NowViewModel
import com.taldenix.now.presentation.screen.account.SectionHeader
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowGray400
import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft

/**
 * Camera mode, notification preferences, app lock, protected squads and the swipe-hint reset.
 */
@Composable
fun AppSettingsScreen(viewModel: NowViewModel, onBack: () -> Unit) {
    val settings = viewModel.appSettingsState
    val prefs = settings.notificationPreferences
    // Each kind switch sends a copy of the whole prefs read in this composition, with one field
    // changed. The master switch goes through toggleNotifications instead of this path.
    val update = { preferences: NotificationPreferences -> viewModel.updateNotificationPreferences(preferences) }

    Column(
        Modifier.fillMaxSize().background(NowBlack).verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        IconButton(onClick = onBack) { Icon(TablerIcons.ArrowLeft, "Back", tint = Color.White) }
        SectionHeader("CAMERA")
        CameraMode.entries.forEach { mode ->
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.setCameraMode(mode) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both the row and the radio call setCameraMode, so tapping the text selects the
                // mode too. The checked radio is whichever mode equals settings.cameraMode.
                RadioButton(selected = settings.cameraMode == mode, onClick = { viewModel.setCameraMode(mode) })
                Column {
                    Text(mode.title, color = Color.White, fontWeight = FontWeight.Bold)
                    Text(mode.description, color = NowGray400, fontSize = 12.sp)
                }
            }
        }
        SectionHeader("NOTIFICATIONS")
        SettingSwitch("Notifications", prefs.enabled) { viewModel.toggleNotifications(it) }
        // When notifications are off, the kind switches are hidden but not touched. This screen
        // leaves their stored values as they were.
        if (prefs.enabled) {
            SettingSwitch("Moments", prefs.moments) { update(prefs.copy(moments = it)) }
            SettingSwitch("Nudges", prefs.nudges) { update(prefs.copy(nudges = it)) }
            SettingSwitch("Ratings", prefs.ratings) { update(prefs.copy(ratings = it)) }
            SettingSwitch("Member Activity", prefs.memberActivity) { update(prefs.copy(memberActivity = it)) }
            SettingSwitch("Screenshot Alerts", prefs.screenshotAlerts) { update(prefs.copy(screenshotAlerts = it)) }
            SettingSwitch("Security Alerts", prefs.securityAlerts) { update(prefs.copy(securityAlerts = it)) }
        }
        SectionHeader("PRIVACY")
        SettingSwitch("App Lock", viewModel.privacyState.appLockEnabled) { viewModel.setAppLock(it) }
        // The switches are rebuilt from squadState.userSquads on each composition, so a newly
        // joined squad gets its switch with no extra step. Each switch is on when the squad's id
        // is in protectedSquadIds.
        viewModel.squadState.userSquads.forEach { squad ->
            SettingSwitch("Protect ${squad.name}", squad.id in viewModel.privacyState.protectedSquadIds) {
                viewModel.toggleSquadProtection(squad.id, it)
            }
        }
        // The tap only calls the ViewModel; nothing on this screen changes after it.
        TextButton(onClick = { viewModel.resetSquadSwipeHint() }) { Text("Show Swipe Hint Again", color = Color.White) }
    }
}

/**
 * Only the switch handles taps. Unlike the camera rows, tapping the label does nothing.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets a long label wrap within the leftover width, while the switch keeps its
        // size at the end of the row.
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
