/*
 * Fixed subscription tiers. Each pairs a numeric level and a store product ID with member and
 * squad limits, badge flags and squad-verification rights. Lookups by level or by product ID fall
 * back to the free tier.
 */
package com.taldenix.now.domain.model

enum class PremiumTier(
    val tier: Int,
    val productId: String,
    val displayName: String,
    val priceLabel: String,
    val maxMembersPerSquad: Int,
    val maxSquads: Int,
    val hasPremiumBadge: Boolean,
    val hasVerifiedBadge: Boolean,
    val canVerifySquad: Boolean,
) {
    NONE(
        tier = 0,
        productId = "",
        displayName = "Free",
        priceLabel = "Free",
        maxMembersPerSquad = 8,
        maxSquads = 5,
        hasPremiumBadge = false,
        hasVerifiedBadge = false,
        canVerifySquad = false,
    ),
    STARTER(
        tier = 1,
        productId = "now_premium_tier_1",
        displayName = "Starter",
        priceLabel = "$1.99 / month",
        maxMembersPerSquad = 15,
        maxSquads = 10,
        hasPremiumBadge = false,
        hasVerifiedBadge = false,
        canVerifySquad = false,
    ),
    PRO(
        tier = 2,
        productId = "now_premium_tier_2",
        displayName = "Pro",
        priceLabel = "$3.99 / month",
        maxMembersPerSquad = 30,
        maxSquads = 20,
        hasPremiumBadge = true,
        hasVerifiedBadge = false,
        canVerifySquad = false,
    ),
    /**
     * Same member and squad limits as PRO. It differs only in flags: it gains the verified badge
     * and squad verification but lacks PRO's premium badge.
     */
    SQUAD_PLUS(
        tier = 3,
        productId = "now_premium_tier_3",
        displayName = "Squad+",
        priceLabel = "$10.99 / month",
        maxMembersPerSquad = 30,
        maxSquads = 20,
        hasPremiumBadge = false,
        hasVerifiedBadge = true,
        canVerifySquad = true,
    );

    companion object {
        /**
         * Unknown levels, such as 7 or -1, yield NONE rather than throwing.
         */
        fun fromInt(value: Int): PremiumTier =
            entries.firstOrNull { it.tier == value } ?: NONE

        /**
         * Returns the first entry with an equal product ID, and NONE for any ID that matches no
         * entry.
         */
        fun fromProductId(id: String): PremiumTier =
            entries.firstOrNull { it.productId == id } ?: NONE
    }
}
