/*
 * Adds one squad id to the protected set or removes it, persists the new set, then copies it into
 * privacyState.
 */
package com.taldenix.now.presentation

import com.taldenix.now.data.local.PrivacyPreferences

internal suspend fun NowViewModel.toggleSquadProtection(isProtected: Boolean, squadId: String) {
    val currentSet = privacyState.protectedSquadIds
    val newSet = if (isProtected) {
        // Because this is a set, adding an id that is already protected, or removing an absent
        // one, changes nothing.
        currentSet + squadId
    } else {
        currentSet - squadId
    }
    PrivacyPreferences.setProtectedSquads(context, newSet)
    privacyState = privacyState.copy(protectedSquadIds = newSet)
}
