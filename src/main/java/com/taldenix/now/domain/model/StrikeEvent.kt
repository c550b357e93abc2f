/*
 * Describes one strike on a squad, with times kept as unparsed strings.
 */
package com.taldenix.now.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All four keys are required when decoding.
 */
@Serializable
data class StrikeEvent(
    val id: String,
    @SerialName("squad_id") val squadId: String,
    @SerialName("triggered_at") val triggeredAt: String,
    @SerialName("deadline_at") val deadlineAt: String,
)
