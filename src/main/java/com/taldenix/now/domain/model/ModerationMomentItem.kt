/*
 * Carries one moment's photo, its squad, and an optional caption and timestamps.
 */
package com.taldenix.now.domain.model

data class ModerationMomentItem(
    val momentId: String,
    val squadId: String,
    val photoUrl: String,
    val caption: String? = null,
    val capturedAt: Long? = null,
    val uploadedAt: Long? = null
)
