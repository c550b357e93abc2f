package com.taldenix.now.data.local

/**
 * Per-type toggles for push notifications.
 *
 * Every category defaults to enabled.
 */
data class NotificationPreferences(
    val enabled: Boolean = true,
    val moments: Boolean = true,
    val nudges: Boolean = true,
    val ratings: Boolean = true,
    val memberActivity: Boolean = true,
    val screenshotAlerts: Boolean = true,
    val securityAlerts: Boolean = true
)
