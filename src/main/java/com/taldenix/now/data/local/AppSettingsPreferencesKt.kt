@file:JvmName("AppSettingsPreferencesKt")

package com.taldenix.now.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * General app settings DataStore — for camera mode and other persistent app preferences.
 */
internal val Context.appSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app_settings_prefs"
)
