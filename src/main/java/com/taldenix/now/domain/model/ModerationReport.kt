/*
 * Holds one moderation report as an immutable value, combining the report itself with details
 * about the squad, the reported user, the reported content, the reporter's device, and lists of
 * that user's sessions and moments.
 */
package com.taldenix.now.domain.model

/**
 * Only reportId, squadId, reportedUserId and category must be passed. Every other field has a
 * default: status starts as "PENDING", reportCountOnPost as 1, and createdAt is read from the
 * clock each time the default is used. Because it is a data class, copy() with a new status gives
 * an updated report.
 */
data class ModerationReport(
    val reportId: String,
    val squadId: String,
    val squadName: String? = null,
    val squadInviteCode: String? = null,
    val squadLeaderId: String? = null,
    val squadMemberCount: Int = 0,
    val squadIsNsfw: Boolean = false,
    val reportedUserId: String,
    val reportedUsername: String = "User",
    val reportedUserFullName: String? = null,
    val reportedUserAvatarUrl: String? = null,
    val reportedUserPhone: String? = null,
    val reportedUserEmail: String? = null,
    val reportedUserStreak: Int = 0,
    val reportedUserIsAlive: Boolean = true,
    val reportedUserIsVerified: Boolean = false,
    val reportedUserAccountCreated: Long? = null,
    val reporterId: String = "",
    val category: String,
    val details: String = "",
    val targetContentId: String? = null,
    val imageUrl: String? = null,
    val caption: String? = null,
    val capturedAt: Long? = null,
    val uploadedAt: Long? = null,
    val appVersion: String? = null,
    val osVersion: String? = null,
    val deviceModel: String? = null,
    val ipAddress: String? = null,
    val reportCountOnPost: Int = 1,
    val status: String = "PENDING",
    val createdAt: Long = System.currentTimeMillis(),
    val reportedUserSessions: List<ModerationUserSession> = emptyList(),
    val userMoments: List<ModerationMomentItem> = emptyList()
)
