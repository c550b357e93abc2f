/*
 * Describes one device session as an immutable value; unlike the profile, every field must be
 * given.
 */
package com.taldenix.now.data.repository

import com.google.firebase.Timestamp

data class UserSession(
    val id: String,
    val deviceName: String,
    val osVersion: String,
    val appVersion: String,
    val location: String,
    val lastActive: Timestamp,
    val isCurrent: Boolean
)
