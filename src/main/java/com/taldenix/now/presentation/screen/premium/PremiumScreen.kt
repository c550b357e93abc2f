/*
 * Lists every paid tier as a card and starts a purchase for the one tapped. The current tier and
 * any error come from viewModel.authState. Each card looks up its store product in
 * viewModel.premiumProducts by the tier's productId. The current plan's card shows a label instead
 * of a button. Every other card hands the activity, the tier, the product and its first offer
 * token to viewModel.purchaseTier.
 */
package com.taldenix.now.presentation.screen.premium

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldenix.now.domain.model.PremiumTier
import com.taldenix.now.presentation.NowViewModel
import com.taldenix.now.ui.theme.NowAccent
import com.taldenix.now.ui.theme.NowBlack
import com.taldenix.now.ui.theme.NowError
import com.taldenix.now.ui.theme.NowGray400
import com.taldenix.now.ui.theme.NowSurfaceVariant

/**
 * The paid tiers with their limits and badges; buying goes through the store's billing flow.
 */
@Composable
fun PremiumScreen(viewModel: NowViewModel, onBack: () -> Unit) {
    // purchaseTier takes an Activity, so the screen must be hosted where LocalContext is one; any
    // other context makes this cast throw.
    val activity = LocalContext.current as Activity
    val current = viewModel.authState.premiumTier

    Column(
        Modifier.fillMaxSize().background(NowBlack).verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 40.dp, end = 20.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        IconButton(onClick = onBack, content = arrowBackIcon)
        Text("NOW PREMIUM", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 22.sp)
        Text("Current plan: ${current.displayName}", color = NowGray400)
        // A null error draws nothing. A non-null one stays above the cards until authState
        // changes.
        viewModel.authState.error?.let { Text(it, color = NowError) }
        // NONE is never offered as a card. The other tiers appear in the declaration order of
        // PremiumTier.entries.
        PremiumTier.entries.filter { it != PremiumTier.NONE }.forEach { tier ->
            val product = viewModel.premiumProducts.find { it.productId == tier.productId }
            Surface(shape = RoundedCornerShape(16.dp), color = NowSurfaceVariant, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(tier.displayName, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        (if (tier.hasPremiumBadge) premiumBadge else emptyContent)()
                        (if (tier.hasVerifiedBadge) verifiedBadge else emptyContent)()
                    }
                    Text(tier.priceLabel, color = NowAccent)
                    Text("Up to ${tier.maxSquads} squads, ${tier.maxMembersPerSquad} members each", color = NowGray400)
                    if (tier.canVerifySquad) Text("Verify your squads", color = NowGray400)
                    // Only the user's own tier shows a label instead of a button. Every other tier
                    // gets one, lower tiers included.
                    if (tier == current) {
                        Text("Your plan", color = Color.White, fontWeight = FontWeight.Bold)
                    } else {
                        // Only the first subscription offer is used. A product whose
                        // subscriptionOfferDetails is null or empty passes a null token.
                        Button(
                            onClick = {
                                viewModel.purchaseTier(
                                    activity, tier, product,
                                    product?.subscriptionOfferDetails?.firstOrNull()?.offerToken
                                )
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Get ${tier.displayName}") }
                    }
                }
            }
        }
    }
}
