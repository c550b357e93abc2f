/*
 * Wraps one BillingClient that is used for all subscription work. Callers register the success and
 * error callbacks, call connect, and run queries or launchBillingFlow from onConnected. A purchase
 * result does not return from launchBillingFlow. It comes later through onPurchasesUpdated, which
 * checks and acknowledges the purchase before reporting the tier. The callbacks are plain fields,
 * so only the most recently set one is invoked.
 */
package com.taldenix.now.data.repository

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.taldenix.now.domain.model.PremiumTier
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Premium subscriptions through Google Play Billing. Purchases reach the app only through the
 * library's [PurchasesUpdatedListener] callback; without a store the client never connects and
 * every query answers "not purchased".
 */
class BillingRepository(context: Context) : PurchasesUpdatedListener {

    /**
     * Both callbacks are optional, and an outcome with no callback set is dropped.
     */
    private var onPurchaseSuccess: ((PremiumTier) -> Unit)? = null
    private var onPurchaseError: ((String) -> Unit)? = null

    /**
     * It is built from the application context so the client does not hold an Activity, and the
     * library refuses to build a client without enablePendingPurchases.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun setOnPurchaseSuccess(callback: (PremiumTier) -> Unit) {
        onPurchaseSuccess = callback
    }

    fun setOnPurchaseError(callback: (String) -> Unit) {
        onPurchaseError = callback
    }

    fun connect(onConnected: () -> Unit) {
        // An already-ready client calls onConnected at once on the caller's thread. Otherwise it
        // is called from the setup callback, and only when setup returns OK.
        if (billingClient.isReady) {
            onConnected()
            return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    onConnected()
                } else {
                    Log.w("BillingRepository", "Billing setup failed: ${billingResult.debugMessage}")
                    // A failed setup is reported through the purchase error callback, and
                    // onConnected is never called for that attempt.
                    onPurchaseError?.invoke(errorMessage(billingResult))
                }
            }

            // Nothing reconnects here, and a later connect call starts a new connection whenever
            // the client is not ready.
            override fun onBillingServiceDisconnected() {
                Log.w("BillingRepository", "Billing service disconnected")
            }
        })
    }

    fun disconnect() {
        billingClient.endConnection()
    }

    /** Subscription details for every paid tier; empty when the store is unreachable. */
    suspend fun queryProductDetails(): List<ProductDetails> {
        if (!billingClient.isReady) return emptyList()
        // Tiers with an empty productId are not sold in the store and are left out of the query.
        val products = PremiumTier.entries
            .filter { it.productId.isNotEmpty() }
            .map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it.productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        // This turns the async callback into a suspension, and the isActive check keeps a
        // cancelled coroutine from being resumed.
        return suspendCancellableCoroutine { cont ->
            billingClient.queryProductDetailsAsync(params) { billingResult, result ->
                val details = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    result.productDetailsList
                } else {
                    Log.w("BillingRepository", "Product query failed: ${billingResult.debugMessage}")
                    emptyList()
                }
                if (cont.isActive) cont.resume(details)
            }
        }
    }

    /** The highest tier among the user's purchased subscriptions, or NONE. */
    suspend fun queryActivePurchases(): PremiumTier {
        if (!billingClient.isReady) return PremiumTier.NONE
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        return suspendCancellableCoroutine { cont ->
            billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
                val tier = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Pending purchases are ignored, and among purchased subscriptions the highest
                    // tier wins.
                    highestTier(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
                } else {
                    PremiumTier.NONE
                }
                if (cont.isActive) cont.resume(tier)
            }
        }
    }

    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails, offerToken: String) {
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
                )
            )
            .build()
        // A non-OK launch result means no purchase sheet was shown. A sheet that is shown reports
        // its outcome later through onPurchasesUpdated.
        val result = billingClient.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onPurchaseError?.invoke(errorMessage(result))
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            // OK with a null list does nothing, and a user cancel is only logged, not reported as
            // an error.
            BillingClient.BillingResponseCode.OK -> purchases?.forEach { handlePurchase(it) }
            BillingClient.BillingResponseCode.USER_CANCELED -> Log.d("BillingRepository", "Purchase canceled")
            else -> onPurchaseError?.invoke(errorMessage(billingResult))
        }
    }

    // Only completed purchases grant a tier; an unacknowledged one is acknowledged first, as Play
    // refunds purchases that are never acknowledged.
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        // A purchase may list several products. It grants the highest matching tier, and a
        // purchase whose products map only to NONE grants nothing.
        val tier = highestTier(listOf(purchase))
        if (tier == PremiumTier.NONE) return
        if (purchase.isAcknowledged) {
            onPurchaseSuccess?.invoke(tier)
            return
        }
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // After a failed acknowledgement no tier is granted, and the error callback gets the
        // failure message.
        billingClient.acknowledgePurchase(params) { ackResult ->
            if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) {
                onPurchaseSuccess?.invoke(tier)
            } else {
                onPurchaseError?.invoke(errorMessage(ackResult))
            }
        }
    }

    /**
     * Example: products mapping to tiers with tier values 1 and 2 give the tier with value 2, and
     * an empty product list gives NONE.
     */
    private fun highestTier(purchases: List<Purchase>): PremiumTier =
        purchases.flatMap { it.products }
            .map { PremiumTier.fromProductId(it) }
            .maxByOrNull { it.tier } ?: PremiumTier.NONE

    /**
     * Uses the library's debug message when it has one, or else a generic text with the numeric
     * response code.
     */
    private fun errorMessage(result: BillingResult): String =
        result.debugMessage.ifBlank { "Billing unavailable (code ${result.responseCode})" }
}
