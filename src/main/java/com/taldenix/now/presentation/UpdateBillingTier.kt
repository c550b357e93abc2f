/*
 * Saves the tier's numeric value for the user, then mirrors the tier in authState.
 */
package com.taldenix.now.presentation

import com.taldenix.now.domain.model.PremiumTier

internal suspend fun NowViewModel.updateBillingTier(userId: String, tier: PremiumTier) {
    // 1. Save to the backend
    authRepository.updatePremiumTier(userId, tier.tier)

    // 2. Update local UI state
    authState = authState.copy(premiumTier = tier)
}
