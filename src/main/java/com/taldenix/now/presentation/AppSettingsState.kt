/*
 * Holds the camera mode and notification preferences, defaulting to in-app capture and
 * default-constructed preferences.
 */
package com.taldenix.now.presentation

import com.taldenix.now.data.local.CameraMode
import com.taldenix.now.data.local.NotificationPreferences

data class AppSettingsState(
    val cameraMode: CameraMode = CameraMode.IN_APP,
    val notificationPreferences: NotificationPreferences = NotificationPreferences()
)
