package com.taldenix.now.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.SquadRepository
import com.taldenix.now.domain.model.PremiumTier
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.launch

/**
 * Holds auth and squad UI state; the repositories are created here, one instance each per view
 * model.
 */
class NowViewModel(application: Application) : AndroidViewModel(application) {
    private var notificationListenerRegistration: ListenerRegistration? = null
    private val authRepository = com.taldenix.now.data.repository.AuthRepository()
    private val squadRepository = SquadRepository()

    fun signIn(email: String, password: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, error = null)
            authRepository.signIn(email, password)
                .onSuccess { userId ->
                    authState = authState.copy(
                        isLoading = false,
                        isAuthenticated = true,
                        userId = userId
                    )
                    // Launched in its own coroutine so the squad load, token refresh and onSuccess
                    // don't wait on the profile observation.
                    viewModelScope.launch { observeUserProfile(userId) }
                    loadUserSquads(userId)
                    authRepository.refreshFcmToken(userId)
                    // Runs only after authState already reports the user as authenticated.
                    onSuccess()
                }
                .onFailure { exception ->
                    authState = authState.copy(
                        isLoading = false,
                        error = exception.message
                    )
                }
        }
    }

    fun signOut() {
        // Listeners are removed first, before the sign-out coroutine starts.
        stopSessionListener()
        notificationListenerRegistration?.remove()
        // The id is read now, before launching, so performSignOut gets the user who was signed in
        // at the time of the call.
        val userId = authState.userId
        viewModelScope.launch {
            performSignOut(userId, this@NowViewModel)
        }
    }

    fun createUserProfile(userId: String, username: String, name: String, phone: String, email: String, onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, error = null)
            authRepository.createUserProfile(userId, username, name, phone, email)
                .onSuccess {
                    authState = authState.copy(
                        isLoading = false,
                        isAuthenticated = true,
                        userId = userId,
                        username = username,
                        premiumTier = PremiumTier.NONE // New users start with no premium tier
                    )
                    viewModelScope.launch { observeUserProfile(userId) }
                    loadUserSquads(userId)
                    authRepository.refreshFcmToken(userId)
                    onComplete?.invoke()
                }
                .onFailure { exception ->
                    authState = authState.copy(
                        isLoading = false,
                        error = exception.message
                    )
                }
        }
    }

    fun createSquad(name: String, isNsfw: Boolean = false, onSuccess: (String) -> Unit) {
        // With no signed-in user this returns silently and onSuccess is never called.
        val userId = authState.userId ?: return
        viewModelScope.launch {
            squadState = squadState.copy(isLoading = true, error = null)
            squadRepository.createSquad(name, userId, isNsfw)
                .onSuccess { inviteCode ->
                    loadUserSquads(userId)
                    onSuccess(inviteCode)
                }
                .onFailure { exception ->
                    squadState = squadState.copy(
                        isLoading = false,
                        error = exception.message
                    )
                }
        }
    }

    fun joinSquad(inviteCode: String, onSuccess: (String) -> Unit) {
        val userId = authState.userId ?: return

        // Check squad limit (NOWOFFCL bypasses the limit)
        val isOfficialInviteCode = inviteCode.uppercase() == "NOWOFFCL"
        // The official code is matched case-insensitively, so "nowoffcl" also skips the limit.
        if (!isOfficialInviteCode) {
            val maxSquads = authState.premiumTier.getMaxSquads()
            // Counts the squads already loaded into state, so the check is only as current as the
            // last loadUserSquads.
            val currentSquadCount = squadState.userSquads.size
            // At the limit (for example 3 of 3), the join is refused before any network call.
            if (currentSquadCount >= maxSquads) {
                squadState = squadState.copy(
                    isLoading = false,
                    error = "You've reached your squad limit ($maxSquads). Upgrade to join more."
                )
                // onSuccess is not called when the limit blocks the join.
                return
            }
        }

        viewModelScope.launch {
            squadState = squadState.copy(isLoading = true, error = null)
            squadRepository.joinSquad(inviteCode, userId)
                .onSuccess { squadId ->
                    loadUserSquads(userId)
                    onSuccess(squadId)
                }
                .onFailure { exception ->
                    squadState = squadState.copy(
                        isLoading = false,
                        error = exception.message
                    )
                }
        }
    }

}
