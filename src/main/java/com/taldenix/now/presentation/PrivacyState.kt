/*
 * Holds the app-lock flag and the squad ids the user marked as protected.
 */
package com.taldenix.now.presentation

data class PrivacyState(
    val appLockEnabled: Boolean = false,
    val protectedSquadIds: Set<String> = emptySet()
)
