package com.taldenix.now.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Shared [DataStore] instance backing the local cache, stored under the name `app_cache`.
 */
internal val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app_cache",
)
