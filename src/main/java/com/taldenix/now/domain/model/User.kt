/*
 * Holds a user profile decoded from snake_case JSON, where only id and username are required.
 */
package com.taldenix.now.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent is_alive decodes as true and streak_count as 0, and other optional keys default to
 * false or null.
 */
@Serializable
data class User(
    val id: String,
    @SerialName("firebase_uid") val firebaseUid: String? = null,
    val username: String,
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("fcm_token") val fcmToken: String? = null,
    @SerialName("is_alive") val isAlive: Boolean = true,
    @SerialName("streak_count") val streakCount: Int = 0,
    @SerialName("bypass_ban") val bypassBan: Boolean = false,
    @SerialName("is_moderator") val isModerator: Boolean = false,
)
