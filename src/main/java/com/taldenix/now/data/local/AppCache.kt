/*
 * Keeps small pieces of app state in one Preferences DataStore so they survive restarts: a
 * per-device id, the user's profile, the current squad and a tutorial flag. Every read takes the
 * first snapshot of the data flow. Every write goes through a single edit transaction, so the keys
 * it sets change together. Loads fall back to null or false when nothing has been saved, and clear
 * wipes every key at once.
 */
package com.taldenix.now.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.taldenix.now.domain.model.Squad
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * Shared [DataStore] instance backing the local cache, stored under the name `app_cache`.
 */
internal val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app_cache",
)

object AppCache {
    private val KEY_USERNAME = stringPreferencesKey("cached_username")
    private val KEY_NAME = stringPreferencesKey("cached_name")
    private val KEY_AVATAR_URL = stringPreferencesKey("cached_avatar_url")

    private val KEY_SQUAD_ID = stringPreferencesKey("cached_squad_id")
    private val KEY_SQUAD_NAME = stringPreferencesKey("cached_squad_name")
    private val KEY_SQUAD_INVITE_CODE = stringPreferencesKey("cached_squad_invite_code")
    private val KEY_SQUAD_LEADER_ID = stringPreferencesKey("cached_squad_leader_id")

    private val KEY_HAS_SEEN_APP_TUTORIAL = booleanPreferencesKey("has_seen_app_tutorial")

    private val KEY_DEVICE_ID = stringPreferencesKey("device_session_id")

    // Returns the stored id if present; otherwise it generates a random UUID, stores it and
    // returns it. The id stays the same until clear removes it.
    suspend fun getOrCreateDeviceId(context: Context): String {
        val prefs = context.appDataStore.data.first()
        val existingId = prefs[KEY_DEVICE_ID]
        if (existingId != null) {
            return existingId
        }
        val newId = UUID.randomUUID().toString()
        context.appDataStore.edit {
            it[KEY_DEVICE_ID] = newId
        }
        return newId
    }

    suspend fun saveUserProfile(context: Context, username: String, name: String? = null, avatarUrl: String?) {
        context.appDataStore.edit { prefs ->
            prefs[KEY_USERNAME] = username
            // Removing the key when null keeps an earlier profile's name or avatar from lingering
            // after a save without them.
            if (name != null) prefs[KEY_NAME] = name else prefs.remove(KEY_NAME)
            if (avatarUrl != null) prefs[KEY_AVATAR_URL] = avatarUrl else prefs.remove(KEY_AVATAR_URL)
        }
    }

    suspend fun saveCurrentSquad(context: Context, id: String, name: String, inviteCode: String, leaderId: String) {
        // All four squad fields are written in one edit, because loadCurrentSquad only returns a
        // squad when every one of them is present.
        context.appDataStore.edit { prefs ->
            prefs[KEY_SQUAD_ID] = id
            prefs[KEY_SQUAD_NAME] = name
            prefs[KEY_SQUAD_INVITE_CODE] = inviteCode
            prefs[KEY_SQUAD_LEADER_ID] = leaderId
        }
    }

    data class CachedUserProfile(
        val username: String?,
        val name: String?,
        val avatarUrl: String?
    )

    suspend fun loadUserProfile(context: Context): CachedUserProfile {
        val prefs = context.appDataStore.data.first()
        return CachedUserProfile(
            username = prefs[KEY_USERNAME],
            name = prefs[KEY_NAME],
            avatarUrl = prefs[KEY_AVATAR_URL]
        )
    }

    suspend fun loadCurrentSquad(context: Context): Squad? {
        val prefs = context.appDataStore.data.first()
        val id = prefs[KEY_SQUAD_ID]
        val name = prefs[KEY_SQUAD_NAME]
        val inviteCode = prefs[KEY_SQUAD_INVITE_CODE]
        val leaderId = prefs[KEY_SQUAD_LEADER_ID]

        // If any of the four values is missing, for example after clear or before the first save,
        // the result is null.
        if (id != null && name != null && inviteCode != null && leaderId != null) {
            return Squad(
                id,
                name,
                inviteCode,
                leaderId,
                0,
                isNsfw = false
            )
        }
        return null
    }

    suspend fun saveHasSeenAppTutorial(context: Context, seen: Boolean) {
        context.appDataStore.edit { prefs ->
            prefs[KEY_HAS_SEEN_APP_TUTORIAL] = seen
        }
    }

    suspend fun loadHasSeenAppTutorial(context: Context): Boolean {
        val prefs = context.appDataStore.data.first()
        // Returns false when the flag has never been saved.
        return prefs[KEY_HAS_SEEN_APP_TUTORIAL] ?: false
    }

    suspend fun clear(context: Context) {
        // This also deletes the device id, so the next getOrCreateDeviceId call generates a new
        // one.
        context.appDataStore.edit { prefs ->
            prefs.clear()
        }
    }
}
