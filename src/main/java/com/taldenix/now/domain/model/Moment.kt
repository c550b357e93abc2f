/*
 * Serializable record of one photo moment a user posted to a squad.
 */
package com.taldenix.now.domain.model

import kotlinx.serialization.Serializable

/**
 * capturedAt is a String, unlike the Long timestamps elsewhere; blurLevel defaults to 100.
 */
@Serializable
data class Moment(
    val id: String,
    val userId: String,
    val squadId: String,
    val imageUrl: String,
    val thumbnailUrl: String? = null,
    val capturedAt: String,
    val isPinned: Boolean = false,
    val blurLevel: Int = 100,
)
