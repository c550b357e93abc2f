package com.taldenix.now.presentation

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.core.network.FirebaseConfig
import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.BillingRepository
import com.taldenix.now.data.repository.SquadRepository
import com.taldenix.now.domain.model.PremiumTier
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class NowViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository()
    private val squadRepository = SquadRepository()
    private val context = application.applicationContext
    private val billingRepository = BillingRepository(context)

    private fun loadUserSquads(userId: String) {
        viewModelScope.launch {
            setSquadState(squadState.copy(isLoading = true))

            // Apply cross-squad bans before the profile and squads are loaded
            squadRepository.checkAndApplyCrossSquadBans(userId)

            val user = authRepository.getUserProfile(userId)
            if (user != null) {
                val isGlobalBanBypassUser = user.bypassBan
                // A bypass user gets no ban end time, no missed squads and no ban reason or type,
                // so none of the ban UI can show for them.
                val banTimestamp = if (!isGlobalBanBypassUser) user.globalBanEndTime?.toDate() else null
                val banTimeMs = banTimestamp?.time
                val missed = if (isGlobalBanBypassUser) emptyList() else user.missedSquads

                setAuthState(
                    authState.copy(
                        username = user.username,
                        displayName = user.name,
                        avatarUrl = user.avatarUrl,
                        globalBanEndTime = banTimeMs,
                        missedSquads = missed,
                        isGlobalBanBypassUser = isGlobalBanBypassUser,
                        isCreator = user.isCreator,
                        birthday = user.birthday,
                        isIdentityVerified = user.isIdentityVerified,
                        isAge18OrOlder = authRepository.isAge18OrOlder(user.birthday ?: ""),
                        banReason = if (isGlobalBanBypassUser) null else user.banReason,
                        banType = if (isGlobalBanBypassUser) null else user.banType
                    )
                )

                AppCache.saveUserProfile(this@NowViewModel.context, user.username, user.name, user.avatarUrl)

                // Collect missed squads where an excuse is pending or already written; failed lookups are skipped
                val submitted = mutableSetOf<String>()
                // Each missed squad costs one member read, run one after another. A failed read is
                // swallowed, so one bad squad doesn't stop the others.
                missed.forEach { squadId ->
                    try {
                        val doc = FirebaseConfig.firestore.collection("squads").document(squadId)
                            .collection("members").document(userId).get().await()
                        if (doc.getString("banStatus") == "PENDING_EXCUSE" || !doc.getString("excuseText").isNullOrBlank()) {
                            submitted.add(squadId)
                        }
                    } catch (_: Exception) {}
                }
                setSubmittedExcuses(submitted)
                // Polling starts only when at least one excuse is pending or written.
                if (submitted.isNotEmpty()) startBanRefreshPolling()
            }

            val squads = squadRepository.getUserSquads(userId)
            // The first squad returned becomes current. With no squads it is null and the cached
            // squad is left as it was.
            val currentSquad = squads.firstOrNull()
            setSquadState(
                squadState.copy(
                    isLoading = false,
                    currentSquad = currentSquad,
                    userSquads = squads
                )
            )

            if (currentSquad != null) {
                AppCache.saveCurrentSquad(
                    this@NowViewModel.context,
                    currentSquad.id,
                    currentSquad.name,
                    currentSquad.inviteCode,
                    currentSquad.leaderId
                )
            }

            startNotificationListener(userId, squads.map { it.id })
        }
    }

    fun switchSquad(squadId: String) {
        // An id not in the user's squads changes nothing.
        val target = squadState.userSquads.find { it.id == squadId } ?: return
        setSquadState(squadState.copy(currentSquad = target))
        // The home state is reset before members load, so the old squad's data never shows under
        // the new one.
        setSquadHomeState(SquadHomeState())
        loadSquadMembers()
    }

    fun loadOfficialSquadMemberCount() {
        viewModelScope.launch {
            val result = squadRepository.getSquadByInviteCode("NOWOFFCL")
            result.onSuccess { setOfficialSquadMemberCount(it.memberCount) }
        }
    }

    // ── Billing ─────────────────────────────────────────────────────────────
    fun initBilling() {
        billingRepository.setOnPurchaseSuccess { tier ->
            val userId = authState.userId ?: return@setOnPurchaseSuccess
            viewModelScope.launch {
                processPurchase(userId, tier)
            }
        }
        billingRepository.setOnPurchaseError {
            setAuthState(authState.copy(loginError = it))
        }
        billingRepository.connect({
            viewModelScope.launch { onBillingConnected() }
        })
    }

    fun purchaseTier(activity: Activity, tier: PremiumTier, productDetails: com.android.billingclient.api.ProductDetails?, offerToken: String?) {
        // Both the product details and the offer token are needed. Otherwise the error goes out
        // through loginError.
        if (productDetails != null && offerToken != null) {
            billingRepository.launchBillingFlow(activity, productDetails, offerToken)
        } else {
            setAuthState(authState.copy(
                loginError = "Product not available. Check your connection."
            ))
        }
    }

    fun verifySquad(squadId: String) {
        viewModelScope.launch {
            squadRepository.verifySquad(squadId)
            val userId = authState.userId ?: return@launch
            // The squad is verified even when no one is signed in, but the squad list reloads only
            // for a signed-in user.
            loadUserSquads(userId)
        }
    }
}
