/*
 * Serializable reaction from one user to another, optionally tied to a moment through the nullable
 * momentId.
 */
package com.taldenix.now.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Reaction(
    val id: String,
    val momentId: String?,
    val fromUserId: String,
    val toUserId: String,
    val type: ReactionType,
    val isPoke: Boolean = false,
)
