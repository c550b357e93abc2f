/*
 * Re-caches the profile under the given username and name, keeping the current avatar URL.
 */
package com.taldenix.now.presentation

import com.taldenix.now.data.local.AppCache

internal suspend fun NowViewModel.updateUserProfileCache(username: String, name: String) {
    AppCache.saveUserProfile(context, username, name, authState.avatarUrl)
}
