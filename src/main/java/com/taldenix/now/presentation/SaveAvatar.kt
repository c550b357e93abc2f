/*
 * Re-caches the profile with the new avatar URL, storing an empty username when none is known.
 */
package com.taldenix.now.presentation

import com.taldenix.now.data.local.AppCache

internal suspend fun NowViewModel.saveAvatar(url: String) {
    AppCache.saveUserProfile(context, authState.username ?: "", authState.name, url)
}
