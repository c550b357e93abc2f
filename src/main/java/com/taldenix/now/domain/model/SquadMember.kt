/*
 * Holds one squad membership row, decoded from snake_case JSON keys.
 */
package com.taldenix.now.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent has_posted_today and bypass_ban decode as false, and absent death_time as null.
 */
@Serializable
data class SquadMember(
    val id: String,
    @SerialName("squad_id") val squadId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("has_posted_today") val hasPostedToday: Boolean = false,
    @SerialName("death_time") val deathTime: String? = null,
    @SerialName("bypass_ban") val bypassBan: Boolean = false,
)
