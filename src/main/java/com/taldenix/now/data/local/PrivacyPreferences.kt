/*
 * Stores two privacy settings in a Preferences DataStore: whether app lock is on and which squad
 * ids are protected. Getters read the current snapshot with first() and fall back to false or an
 * empty set when a key was never written. Setters replace the stored value in a single atomic
 * edit.
 */
package com.taldenix.now.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The delegate keeps one DataStore per process for this file name, since two instances on the same
 * file are not allowed.
 */
private val Context.privacyDataStore: DataStore<Preferences> by preferencesDataStore(name = "privacy_prefs")

object PrivacyPreferences {
    private val KEY_APP_LOCK = booleanPreferencesKey("app_lock_enabled")
    private val KEY_PROTECTED_SQUADS = stringSetPreferencesKey("protected_squad_ids")

    suspend fun getAppLock(context: Context): Boolean {
        val prefs = context.privacyDataStore.data.first()
        return prefs[KEY_APP_LOCK] ?: false
    }

    suspend fun setAppLock(context: Context, enabled: Boolean) {
        context.privacyDataStore.edit { it[KEY_APP_LOCK] = enabled }
    }

    suspend fun getProtectedSquads(context: Context): Set<String> {
        val prefs = context.privacyDataStore.data.first()
        return prefs[KEY_PROTECTED_SQUADS] ?: emptySet()
    }

    // The given set replaces the stored one entirely, so callers must pass the full set, not just
    // additions.
    suspend fun setProtectedSquads(context: Context, squadIds: Set<String>) {
        context.privacyDataStore.edit { it[KEY_PROTECTED_SQUADS] = squadIds }
    }
}
