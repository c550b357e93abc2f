/*
 * Holds ready-made composable lambdas for premium-screen slots: a white back arrow, 20dp premium
 * and verified badges, and an empty filler.
 */
package com.taldenix.now.presentation.screen.premium

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldenix.now.presentation.screen.onboarding.PremiumBadge
import com.taldenix.now.presentation.screen.onboarding.VerifiedBadge
import compose.icons.TablerIcons
import compose.icons.tablericons.ArrowLeft

/**
 * Stored as a lambda value, so it can be passed straight to any slot parameter typed as a
 * composable function.
 */
internal val arrowBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = TablerIcons.ArrowLeft,
        contentDescription = "Back",
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

internal val premiumBadge: @Composable () -> Unit = { PremiumBadge(size = 20.dp) }
internal val verifiedBadge: @Composable () -> Unit = { VerifiedBadge(size = 20.dp) }
/**
 * Draws nothing, for slots that must be filled but should stay blank.
 */
internal val emptyContent: @Composable () -> Unit = {}
