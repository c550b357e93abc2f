/*
 * Describes one device session of a user and when it was last active.
 */
package com.taldenix.now.domain.model

data class ModerationUserSession(
    val id: String,
    val deviceName: String,
    val osVersion: String,
    val appVersion: String,
    val location: String,
    val lastActive: Long
)
