/*
 * Persists the camera mode and seven notification toggles in the app settings DataStore, reading a
 * one-time snapshot with first() and writing through edit. Any key that was never written reads as
 * true, or as IN_APP for the camera, so a fresh install starts with every notification enabled and
 * the in-app camera. The suspend getter and the flow build NotificationPreferences with identical
 * key-to-field mapping and defaults, so a new toggle needs matching changes in the getter, the
 * setter and the flow.
 */
package com.taldenix.now.data.local

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Handles general app-level preferences stored via DataStore.
 * Manages the camera mode and notification preferences.
 */
object AppSettingsPreferences {
    /**
     * Holds the enum's name string; only "EXTERNAL" maps back to a specific mode, and any other or
     * absent value falls through to IN_APP.
     */
    private val KEY_CAMERA_MODE = stringPreferencesKey("camera_mode")
    
    private val KEY_NOTIF_ENABLED = booleanPreferencesKey("notif_enabled")
    private val KEY_NOTIF_MOMENTS = booleanPreferencesKey("notif_moments")
    private val KEY_NOTIF_NUDGES = booleanPreferencesKey("notif_nudges")
    private val KEY_NOTIF_RATINGS = booleanPreferencesKey("notif_ratings")
    private val KEY_NOTIF_MEMBER_ACTIVITY = booleanPreferencesKey("notif_member_activity")
    private val KEY_NOTIF_SCREENSHOTS = booleanPreferencesKey("notif_screenshots")
    private val KEY_NOTIF_SECURITY = booleanPreferencesKey("notif_security")

    /**
     * first() suspends until DataStore has loaded the file, then returns the current values
     * without keeping a subscription.
     */
    suspend fun getCameraMode(context: Context): CameraMode {
        val prefs = context.appSettingsDataStore.data.first()
        return when (prefs[KEY_CAMERA_MODE]) {
            "EXTERNAL" -> CameraMode.EXTERNAL
            else -> CameraMode.IN_APP
        }
    }

    /**
     * The stored name must equal the string checked in getCameraMode, or EXTERNAL would read back
     * as IN_APP.
     */
    suspend fun setCameraMode(context: Context, mode: CameraMode) {
        context.appSettingsDataStore.edit { prefs ->
            prefs[KEY_CAMERA_MODE] = mode.name
        }
    }

    suspend fun getNotificationPreferences(context: Context): NotificationPreferences {
        val prefs = context.appSettingsDataStore.data.first()
        return NotificationPreferences(
            enabled = prefs[KEY_NOTIF_ENABLED] ?: true,
            moments = prefs[KEY_NOTIF_MOMENTS] ?: true,
            nudges = prefs[KEY_NOTIF_NUDGES] ?: true,
            ratings = prefs[KEY_NOTIF_RATINGS] ?: true,
            memberActivity = prefs[KEY_NOTIF_MEMBER_ACTIVITY] ?: true,
            screenshotAlerts = prefs[KEY_NOTIF_SCREENSHOTS] ?: true,
            securityAlerts = prefs[KEY_NOTIF_SECURITY] ?: true
        )
    }

    /**
     * All seven keys are written in one edit transaction, so flow collectors see a single update
     * rather than seven partial ones.
     */
    suspend fun setNotificationPreferences(context: Context, notifPrefs: NotificationPreferences) {
        context.appSettingsDataStore.edit { settingsPrefs ->
            settingsPrefs[KEY_NOTIF_ENABLED] = notifPrefs.enabled
            settingsPrefs[KEY_NOTIF_MOMENTS] = notifPrefs.moments
            settingsPrefs[KEY_NOTIF_NUDGES] = notifPrefs.nudges
            settingsPrefs[KEY_NOTIF_RATINGS] = notifPrefs.ratings
            settingsPrefs[KEY_NOTIF_MEMBER_ACTIVITY] = notifPrefs.memberActivity
            settingsPrefs[KEY_NOTIF_SCREENSHOTS] = notifPrefs.screenshotAlerts
            settingsPrefs[KEY_NOTIF_SECURITY] = notifPrefs.securityAlerts
        }
    }

    /**
     * Re-emits a fresh NotificationPreferences every time the DataStore changes; the true defaults
     * here must stay in step with getNotificationPreferences.
     */
    fun getNotificationPreferencesFlow(context: Context): Flow<NotificationPreferences> =
        context.appSettingsDataStore.data.map { prefs ->
            NotificationPreferences(
                enabled = prefs[KEY_NOTIF_ENABLED] ?: true,
                moments = prefs[KEY_NOTIF_MOMENTS] ?: true,
                nudges = prefs[KEY_NOTIF_NUDGES] ?: true,
                ratings = prefs[KEY_NOTIF_RATINGS] ?: true,
                memberActivity = prefs[KEY_NOTIF_MEMBER_ACTIVITY] ?: true,
                screenshotAlerts = prefs[KEY_NOTIF_SCREENSHOTS] ?: true,
                securityAlerts = prefs[KEY_NOTIF_SECURITY] ?: true
            )
        }
}
