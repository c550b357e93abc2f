/*
 * Records one moderator action against a reported user and the related report.
 */
package com.taldenix.now.domain.model

/**
 * action is a plain String rather than a ModerationAction, and timestamp defaults to the local
 * clock in epoch milliseconds.
 */
data class ModerationAuditLog(
    val logId: String,
    val moderatorId: String,
    val moderatorUsername: String,
    val action: String,
    val reportedUserId: String,
    val reportedUsername: String,
    val reportId: String,
    val reason: String,
    val targetContentId: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
