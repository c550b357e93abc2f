/*
 * Reloads premiumProducts, then pushes a changed active purchase tier to the backend and into
 * authState.
 */
package com.taldenix.now.presentation

import com.taldenix.now.domain.model.PremiumTier

internal suspend fun NowViewModel.refreshBillingState() {
    premiumProducts = billingRepository.queryProductDetails()
    val activeTier = billingRepository.queryActivePurchases()
    // A NONE result never downgrades the stored tier; without a userId, nothing is written.
    if (activeTier != PremiumTier.NONE && activeTier.tier != authState.premiumTier.tier) {
        val uid = authState.userId ?: return
        authRepository.updatePremiumTier(uid, activeTier.tier)
        authState = authState.copy(premiumTier = activeTier)
    }
}
