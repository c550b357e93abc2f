package com.taldenix.now.presentation

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import com.taldenix.now.core.worker.OfflineMomentSyncWorker
import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.local.OfflineMomentManager
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.BillingRepository
import com.taldenix.now.data.repository.SquadRepository
import com.taldenix.now.data.repository.UserSession
import com.taldenix.now.domain.model.ModerationAuditLog
import com.taldenix.now.domain.model.ModerationReport
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NowViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository   = AuthRepository()
    private val squadRepository  = SquadRepository()

    private val context: Context = application.applicationContext

    // ── State (backed by Compose mutableStateOf) ───

    // Seed auth synchronously from the currently signed-in user.
    private val initialUid = authRepository.getCurrentUserId()
    /**
     * A signed-in user starts with isLoading true until checkAuthStatus finishes. A signed-out
     * user starts with isLoading false, so no loading state is shown.
     */
    private val _authState = mutableStateOf(
        AuthState(
            isLoggedIn = initialUid != null,
            isLoading  = initialUid != null,
            uid        = initialUid,
        )
    )
    private val _squadState      = mutableStateOf(SquadState())
    private val _squadHomeState  = mutableStateOf(SquadHomeState())
    private val _submittedExcuses = mutableStateOf<Set<String>>(emptySet())
    private val _officialSquadMemberCount = mutableStateOf<Int?>(null)
    private val _privacyState    = mutableStateOf(PrivacyState())
    private val _appSettingsState = mutableStateOf(AppSettingsState())
    private val _userSessions    = mutableStateOf<List<UserSession>>(emptyList())
    private val _isLoadingSessions = mutableStateOf(false)
    private val _moderationReports = mutableStateOf<List<ModerationReport>>(emptyList())
    private val _isLoadingModeration = mutableStateOf(false)
    private val _moderationAuditLogs = mutableStateOf<List<ModerationAuditLog>>(emptyList())
    private val _isLoadingAuditLogs = mutableStateOf(false)
    val billingRepository = BillingRepository(application)
    private val _premiumProducts = mutableStateOf<List<ProductDetails>>(emptyList())
    /** Nudge cooldowns per user. */
    private val _nudgedUserCooldowns = mutableStateOf<Map<String, Long>>(emptyMap())
    /** True when the device has queued offline moments. */
    private val _hasOfflineQueuedMoments = mutableStateOf(false)

    var authState: AuthState
        get() = _authState.value
        /**
         * The setters are private, so only this class changes the state. Compose recomposes on
         * each write because the values are backed by mutableStateOf.
         */
        private set(v) { _authState.value = v }
    var squadState: SquadState
        get() = _squadState.value
        private set(v) { _squadState.value = v }
    var squadHomeState: SquadHomeState
        get() = _squadHomeState.value
        private set(v) { _squadHomeState.value = v }
    var submittedExcuses: Set<String>
        get() = _submittedExcuses.value
        private set(v) { _submittedExcuses.value = v }
    var officialSquadMemberCount: Int?
        get() = _officialSquadMemberCount.value
        private set(v) { _officialSquadMemberCount.value = v }
    var privacyState: PrivacyState
        get() = _privacyState.value
        private set(v) { _privacyState.value = v }
    var appSettingsState: AppSettingsState
        get() = _appSettingsState.value
        private set(v) { _appSettingsState.value = v }
    var userSessions: List<UserSession>
        get() = _userSessions.value
        private set(v) { _userSessions.value = v }
    var isLoadingSessions: Boolean
        get() = _isLoadingSessions.value
        private set(v) { _isLoadingSessions.value = v }
    var moderationReports: List<ModerationReport>
        get() = _moderationReports.value
        private set(v) { _moderationReports.value = v }
    var isLoadingModeration: Boolean
        get() = _isLoadingModeration.value
        private set(v) { _isLoadingModeration.value = v }
    var moderationAuditLogs: List<ModerationAuditLog>
        get() = _moderationAuditLogs.value
        private set(v) { _moderationAuditLogs.value = v }
    var isLoadingAuditLogs: Boolean
        get() = _isLoadingAuditLogs.value
        private set(v) { _isLoadingAuditLogs.value = v }
    var premiumProducts: List<ProductDetails>
        get() = _premiumProducts.value
        private set(v) { _premiumProducts.value = v }
    var nudgedUserCooldowns: Map<String, Long>
        get() = _nudgedUserCooldowns.value
        private set(v) { _nudgedUserCooldowns.value = v }
    var hasOfflineQueuedMoments: Boolean
        get() = _hasOfflineQueuedMoments.value
        private set(v) { _hasOfflineQueuedMoments.value = v }

    private var activeListeningUserId: String? = null
    private var banRefreshJob: Job? = null
    private var sessionListenerRegistration: com.google.firebase.firestore.ListenerRegistration? = null
    private var notificationListenerRegistration: com.google.firebase.firestore.ListenerRegistration? = null

    // Restores the cached profile and squad, then checks auth and loads settings.
    init {
        // These cache reads run in a coroutine, so the UI can briefly show the seeded auth state
        // before the cached profile is applied.
        viewModelScope.launch {
            val (name, email, photo) = AppCache.loadUserProfile(context)
            if (name != null) {
                // This uses copy on the current value, so only the display fields change and the
                // login and uid fields are kept. It is skipped when there is no cached name.
                _authState.value = _authState.value.copy(
                    displayName = name,
                    email = email,
                    photoUrl = photo
                )
            }
            // Until a fresh load replaces it, the cached squad is both the current squad and the
            // only entry in mySquads.
            AppCache.loadCurrentSquad(context)?.let { cached ->
                _squadState.value =
                    _squadState.value.copy(currentSquad = cached, mySquads = listOf(cached))
            }
        }
        // Check for queued offline moments on startup.
        checkOfflineQueuedMoments()
        // Schedule the background sync worker.
        OfflineMomentSyncWorker.schedule(context)
        checkAuthStatus()
        // Privacy settings load before app settings because both run one after the other in a
        // single coroutine.
        viewModelScope.launch {
            loadPrivacySettings()
            loadAppSettings()
        }
    }

    /**
     * This initializer runs after the init block above. Any value assigned to it while init is
     * running would be reset to an empty list.
     */
    private var activeListeningSquadIds: List<String> = emptyList()

    /** Re-checks auth status after a fresh interactive login. */
    fun refreshAfterLogin() = checkAuthStatus(isFreshLogin = true)

    /** Checks if the device has any queued offline moments. */
    fun checkOfflineQueuedMoments() {
        // This reads the queue on the calling thread and overwrites the flag with the current
        // result.
        _hasOfflineQueuedMoments.value = OfflineMomentManager.hasQueuedMoments(context)
    }

    // ── Session listener (real-time device revocation) ─────────────────────────

    /**
     * Listens to the device session in real time. If it is deleted while the
     * user is logged in, the user is signed out.
     */
    private fun startSessionListener(uid: String, deviceId: String) {
        // The old registration is removed before it is replaced. Otherwise two listeners would
        // stay attached, and each could call signOut.
        sessionListenerRegistration?.remove()
        // The callback also checks isLoggedIn, so a deletion that arrives after sign-out does not
        // call signOut again.
        sessionListenerRegistration = authRepository.listenToDeviceSession(uid, deviceId) { exists ->
            if (!exists && authState.isLoggedIn) {
                Log.w("NowViewModel", "Device session was deleted remotely in real-time. Signing out.")
                signOut()
            }
        }
    }

    private fun stopSessionListener() {
        sessionListenerRegistration?.remove()
        // Clearing the field means a later start or stop call finds no registration to remove.
        sessionListenerRegistration = null
    }

}
