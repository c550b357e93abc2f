/*
 * Serializable squad record. Only id, name and inviteCode are required; the other fields default
 * to absent, zero or false.
 */
package com.taldenix.now.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Squad(
    val id: String,
    val name: String,
    val inviteCode: String,
    val leaderId: String? = null,
    val memberCount: Int = 0,
    val todayStrikeTime: String? = null,
    val strikeTriggered: Boolean = false,
    val isNsfw: Boolean = false,
)
