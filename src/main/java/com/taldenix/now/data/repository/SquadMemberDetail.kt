/*
 * Holds one squad member's profile, daily posting state, streak, roles, moments and penalty fields
 * as a single immutable value.
 */
package com.taldenix.now.data.repository

/**
 * Only userId, username, name, hasPostedToday, streakCount and isLeader lack defaults; every
 * property is val, so changes go through copy().
 */
data class SquadMemberDetail(
    val userId: String,
    val username: String,
    val name: String?,
    val avatarUrl: String? = null,
    val hasPostedToday: Boolean,
    val streakCount: Int,
    val isLeader: Boolean,
    val isCaptain: Boolean = false,
    val nickname: String? = null,
    val requiredMoments: Int = 1,
    val todayMomentCount: Int = 0,
    val lastPostUrl: String? = null,
    val lastCaption: String? = null,
    val moments: List<MomentDetail> = emptyList(),
    val notificationsEnabled: Boolean = true,

    val penaltyPoints: Int = 0,
    val rehabRemaining: Int = 0,
    val banStatus: String = "ACTIVE",
    val excuseText: String? = null,
    val excuseVotes: Map<String, Boolean> = emptyMap(),

    val missedSquads: List<String> = emptyList(),

    val premiumTier: Int = 0,
    val isCreator: Boolean = false,

    val bypassBan: Boolean = false
)
