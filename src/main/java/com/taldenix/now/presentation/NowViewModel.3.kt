package com.taldenix.now.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.local.AppSettingsPreferences
import com.taldenix.now.data.local.NotificationPreferences
import com.taldenix.now.data.local.PrivacyPreferences
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.BillingRepository
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NowViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository        = AuthRepository()
    private var notificationListenerRegistration: ListenerRegistration? = null
    private var banRefreshJob: Job? = null
    private val billingRepository: BillingRepository
    private val context = application.applicationContext

    // ─── Notification Preferences ─────────────────────────────────────────────

    fun updateNotificationPreferences(preferences: NotificationPreferences) {
        appSettingsState = appSettingsState.copy(notificationPreferences = preferences)
        // Only a change to the enabled flag touches auth state, squad members and the remote
        // account; other preference edits are only persisted locally.
        if (authState.notificationsEnabled != preferences.enabled) {
            val userId = authState.userId
            authState = authState.copy(notificationsEnabled = preferences.enabled)
            // Without a signed-in user there is no member row or remote record to update, but the
            // local preference is still saved below.
            if (userId != null) {
                // Mirrors the flag onto this user's own member row so the squad screen agrees with
                // the settings screen before the remote write finishes.
                val current = squadHomeState
                val members = current.members.map { memberState ->
                    if (memberState.userId == userId) {
                        memberState.copy(notificationsEnabled = preferences.enabled)
                    } else {
                        memberState
                    }
                }
                squadHomeState = current.copy(members = members)
                viewModelScope.launch { authRepository.updateNotificationsEnabled(userId, preferences.enabled) }
            }
        }
        // Runs on every call, whether or not the enabled flag changed.
        viewModelScope.launch {
            AppSettingsPreferences.setNotificationPreferences(context, preferences)
        }
    }

    // ─── Privacy ──────────────────────────────────────────────────────────────

    suspend fun loadPrivacySettings() {
        val appLock       = PrivacyPreferences.getAppLock(context)
        val protectedIds  = PrivacyPreferences.getProtectedSquads(context)
        privacyState = PrivacyState(
            isAppLockEnabled    = appLock,
            protectedSquadIds   = protectedIds
        )
    }

    fun setAppLock(enabled: Boolean) {
        viewModelScope.launch {
            PrivacyPreferences.setAppLock(context, enabled)
            // State changes only after the preference is written.
            privacyState = privacyState.copy(isAppLockEnabled = enabled)
        }
    }

    fun toggleSquadProtection(squadId: String, protect: Boolean) {
        viewModelScope.launch {
            PrivacyPreferences.setSquadProtection(context, squadId, protect)
            // Read after the write so the copy includes any change made while it was suspended.
            val state = privacyState
            val updated = if (protect) state.protectedSquadIds + squadId
                          else state.protectedSquadIds - squadId
            privacyState = state.copy(protectedSquadIds = updated)
        }
    }

    // ─── Account Deletion ────────────────────────────────────────────────────

    fun deleteAccount(onSuccess: () -> Unit) {
        // Does nothing when no user is signed in, so onSuccess is not called.
        val userId = authState.userId ?: return
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, errorMessage = null)
            authRepository.deleteAccount(userId).fold(
                onSuccess = {
                    AppCache.clear(context)
                    authState = AuthState()
                    squadState = SquadState()
                    onSuccess()
                },
                onFailure = { e ->
                    authState = authState.copy(isLoading = false, errorMessage = e.message)
                }
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the listeners, the ban refresh job and the billing connection, which would
        // otherwise outlive this view model.
        stopSessionListener()
        notificationListenerRegistration?.remove()
        banRefreshJob?.cancel()
        billingRepository.disconnect()
    }

    fun signUp(email: String, password: String, username: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, errorMessage = null)
            authRepository.signUp(email, password, username)
                .onSuccess { userId ->
                    authState = authState.copy(
                        isLoading = false,
                        isSignedIn = true,
                        userId = userId,
                        username = username,
                        profileImageUrl = null
                    )
                    onSuccess()
                }
                .onFailure { e ->
                    authState = authState.copy(isLoading = false, errorMessage = e.message)
                }
        }
    }

}
