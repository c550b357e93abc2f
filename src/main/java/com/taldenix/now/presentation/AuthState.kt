/*
 * Holds sign-in status with the signed-in user's profile, ban details, missed squads, premium
 * tier, and role and verification flags as read-only properties.
 */
package com.taldenix.now.presentation

import com.taldenix.now.domain.model.PremiumTier

/**
 * Every field has a default, so AuthState() means logged out, not loading, no error, no premium
 * tier and notifications enabled.
 */
data class AuthState(
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = false,
    val userId: String? = null,
    val username: String? = null,
    val name: String? = null,
    val avatarUrl: String? = null,
    val globalBanEndTime: Long? = null,
    val missedSquads: List<String> = emptyList(),
    val error: String? = null,
    val premiumTier: PremiumTier = PremiumTier.NONE,
    val bypassBan: Boolean = false,
    val isCreator: Boolean = false,
    val birthday: String? = null,
    val isIdentityVerified: Boolean = false,
    val isAgeVerified: Boolean = false,
    val isModerator: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val banReason: String? = null,
    val banType: String? = null
)
