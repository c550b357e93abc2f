/*
 * Signs out by removing this device's session when a userId is given, then clearing the cache and
 * resetting auth and squad states.
 */
package com.taldenix.now.presentation

import android.util.Log
import com.taldenix.now.data.local.AppCache

internal suspend fun NowViewModel.signOutUser(userId: String?) {
        if (userId != null) {
            // A failed session removal is only logged, so sign-out still proceeds.
            try {
                val deviceId = AppCache.getOrCreateDeviceId(context)
                authRepository.deleteSession(userId, deviceId)
            } catch (e: Exception) {
                Log.e("NowViewModel", "Error removing device session on signOut", e)
            }
        }
        authRepository.signOut()
        AppCache.clear(context)
        authState = AuthState()
        squadState = SquadState()
        squadHomeState = SquadHomeState()
    }
