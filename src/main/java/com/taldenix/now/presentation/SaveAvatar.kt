package com.taldenix.now.presentation

import com.taldenix.now.data.local.AppCache

internal suspend fun NowViewModel.saveAvatar(url: String) {
    // The cached name is kept and only the avatar URL is replaced.
    val username = authState.username ?: ""
    AppCache.saveUserProfile(context, username, authState.name, url)
}
