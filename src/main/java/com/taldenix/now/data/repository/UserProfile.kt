/*
 * Holds one user's profile as an immutable value, with a Firebase Timestamp marking when the
 * global ban ends.
 */
package com.taldenix.now.data.repository

import com.google.firebase.Timestamp

/**
 * Only id and username must be given; every other field has a default, mostly null, false or zero.
 */
data class UserProfile(
    val id: String,
    val username: String,
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val avatarUrl: String? = null,
    val isAlive: Boolean = true,
    val streakCount: Int = 0,
    val fcmToken: String? = null,
    val notificationsEnabled: Boolean = true,
    val globalBanEndTime: Timestamp? = null,
    val missedSquads: List<String> = emptyList(),
    val premiumTier: Int = 0,
    val bypassBan: Boolean = false,
    val isCreator: Boolean = false,
    val birthday: String? = null,
    val isIdentityVerified: Boolean = false,
    val isModerator: Boolean = false,
    val banReason: String? = null,
    val banType: String? = null
)
