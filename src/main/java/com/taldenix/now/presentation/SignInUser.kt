/*
 * Signs a user in by recording the device session, then copying the fetched profile into
 * authState, loading moderation data for moderators and refreshing the local cache. A null profile
 * leaves authState and the cache unchanged.
 */
package com.taldenix.now.presentation

import com.taldenix.now.data.local.AppCache
import com.taldenix.now.domain.model.PremiumTier

internal suspend fun NowViewModel.signInUser(userId: String) {
        authRepository.recordDeviceSession(userId, context)

        val profile = authRepository.getUserProfile(userId)
        if (profile != null) {
            authState = authState.copy(
                username                = profile.username,
                name                    = profile.name,
                avatarUrl               = profile.avatarUrl,
                premiumTier             = PremiumTier.fromInt(profile.premiumTier),
                isCreator               = profile.isCreator,
                birthday                = profile.birthday,
                isIdentityVerified      = profile.isIdentityVerified,
                isAgeVerified           = authRepository.isAge18OrOlder(profile.birthday ?: ""),
                isModerator             = profile.isModerator
            )
            // These loads run only after authState already holds isModerator.
            if (profile.isModerator) {
                loadModerationReports()
                loadModerationAuditLogs()
            }
            // Refresh cache
            AppCache.saveUserProfile(context, profile.username, profile.name, profile.avatarUrl)
        }
    }
