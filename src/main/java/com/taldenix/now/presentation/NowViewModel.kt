/*
 * Holds the app's screen state for sign-in, squads, the squad home feed, settings, privacy, device
 * sessions, moderation, billing and offline photo posts, each kept in a Compose mutableStateOf so
 * screens recompose on every write. On creation it restores the cached profile and squad,
 * schedules offline sync and runs checkAuthStatus. checkAuthStatus validates and records this
 * device's session, starts the session listener, loads the profile and calls loadUserSquads.
 * loadUserSquads refreshes bans, excuses and squads, then starts the notification listener. Most
 * actions read authState.userId or squadState.currentSquad first, return early when it is null,
 * and launch their work in viewModelScope.
 */
package com.taldenix.now.presentation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import com.taldenix.now.core.network.FirebaseConfig
import com.taldenix.now.core.util.NetworkUtils
import com.taldenix.now.core.worker.OfflineMomentSyncWorker
import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.local.AppSettingsPreferences
import com.taldenix.now.data.local.CameraMode
import com.taldenix.now.data.local.NotificationPreferences
import com.taldenix.now.data.local.OfflineMomentManager
import com.taldenix.now.data.local.PrivacyPreferences
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.BillingRepository
import com.taldenix.now.data.repository.SquadRepository
import com.taldenix.now.data.repository.UserSession
import com.taldenix.now.domain.model.ModerationAction
import com.taldenix.now.domain.model.ModerationAuditLog
import com.taldenix.now.domain.model.ModerationReport
import com.taldenix.now.domain.model.PremiumTier
import com.taldenix.now.domain.model.Squad
import com.google.firebase.firestore.ListenerRegistration
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Extends AndroidViewModel to get the Application. Every coroutine here runs in viewModelScope, so
 * all pending work is cancelled when the ViewModel is cleared.
 */
class NowViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each ViewModel builds its own repositories directly, so there is one AuthRepository and one
     * SquadRepository per ViewModel instance.
     */
    internal val authRepository   = AuthRepository()
    private val squadRepository  = SquadRepository()

    /**
     * Caches, preferences and DataStore are all reached through the application context, so no
     * Activity is held across configuration changes.
     */
    internal val context: Context = application.applicationContext

    // ── State (backed by Compose mutableStateOf) ───

    // Seed auth synchronously from the currently signed-in user.
    private val initialUid = authRepository.getCurrentUserId()
    /**
     * With a signed-in user, the state starts as logged in and still loading, so the UI can wait
     * for checkAuthStatus to finish. With no user, both flags start false and the login screen can
     * show at once.
     */
    private val _authState = mutableStateOf(
        AuthState(
            isLoggedIn = initialUid != null,
            isLoading  = initialUid != null,
            userId     = initialUid,
        )
    )
    /**
     * Holds the squad list and the current squad. loadUserSquads and the cache restore in init
     * both write it.
     */
    private val _squadState      = mutableStateOf(SquadState())
    /**
     * Holds the member list and posting state for the current squad's home screen. It is reset to
     * a blank SquadHomeState whenever the current squad changes or is left.
     */
    private val _squadHomeState  = mutableStateOf(SquadHomeState())
    /**
     * Holds the ids of missed squads where an excuse is pending or already written. loadUserSquads
     * rebuilds it, and submitExcuse adds to it.
     */
    private val _submittedExcuses = mutableStateOf<Set<String>>(emptySet())
    /**
     * Stays null until loadOfficialSquadMemberCount succeeds. A failed lookup leaves the old
     * value.
     */
    private val _officialSquadMemberCount = mutableStateOf<Int?>(null)
    private val _privacyState    = mutableStateOf(PrivacyState())
    private val _appSettingsState = mutableStateOf(AppSettingsState())
    private val _userSessions    = mutableStateOf<List<UserSession>>(emptyList())
    private val _isLoadingSessions = mutableStateOf(false)
    private val _moderationReports = mutableStateOf<List<ModerationReport>>(emptyList())
    private val _isLoadingModeration = mutableStateOf(false)
    private val _moderationAuditLogs = mutableStateOf<List<ModerationAuditLog>>(emptyList())
    private val _isLoadingAuditLogs = mutableStateOf(false)
    /**
     * Public so screens can reach product data. initBilling connects it, and onCleared disconnects
     * it.
     */
    val billingRepository = BillingRepository(application)
    private val _premiumProducts = mutableStateOf<List<ProductDetails>>(emptyList())
    /** Nudge cooldowns per user. */
    private val _nudgedUserCooldowns = mutableStateOf<Map<String, Long>>(emptyMap())
    /** True when the device has queued offline moments. */
    private val _hasOfflineQueuedMoments = mutableStateOf(false)
    /** True once the squad home's swipe hint was seen (DataStore now_preferences). */
    private val _squadSwipeHintSeen = mutableStateOf(false)

    /**
     * Each writer elsewhere uses authState.copy(...), so only the named fields change and every
     * other field carries over from the current value.
     */
    var authState: AuthState
        get() = _authState.value
        /**
         * The setters are private (internal where the extension files here write them), so only
         * this module changes the state. Compose recomposes on
         * each write because the values are backed by mutableStateOf.
         */
        internal set(value) { _authState.value = value }
    var squadState: SquadState
        get() = _squadState.value
        internal set(value) { _squadState.value = value }
    var squadHomeState: SquadHomeState
        get() = _squadHomeState.value
        internal set(value) { _squadHomeState.value = value }
    /**
     * Only loadUserSquads and submitExcuse write it, and both run inside this class.
     */
    var submittedExcuses: Set<String>
        get() = _submittedExcuses.value
        private set(value) { _submittedExcuses.value = value }
    var officialSquadMemberCount: Int?
        get() = _officialSquadMemberCount.value
        private set(value) { _officialSquadMemberCount.value = value }
    var privacyState: PrivacyState
        get() = _privacyState.value
        internal set(value) { _privacyState.value = value }
    var appSettingsState: AppSettingsState
        get() = _appSettingsState.value
        private set(value) { _appSettingsState.value = value }
    var userSessions: List<UserSession>
        get() = _userSessions.value
        private set(value) { _userSessions.value = value }
    var isLoadingSessions: Boolean
        get() = _isLoadingSessions.value
        private set(value) { _isLoadingSessions.value = value }
    var moderationReports: List<ModerationReport>
        get() = _moderationReports.value
        private set(value) { _moderationReports.value = value }
    var isLoadingModeration: Boolean
        get() = _isLoadingModeration.value
        private set(value) { _isLoadingModeration.value = value }
    var moderationAuditLogs: List<ModerationAuditLog>
        get() = _moderationAuditLogs.value
        private set(value) { _moderationAuditLogs.value = value }
    var isLoadingAuditLogs: Boolean
        get() = _isLoadingAuditLogs.value
        private set(value) { _isLoadingAuditLogs.value = value }
    var premiumProducts: List<ProductDetails>
        get() = _premiumProducts.value
        internal set(value) { _premiumProducts.value = value }
    /**
     * Maps a target user id to the epoch millisecond of the last nudge this device sent. An absent
     * key means no cooldown applies.
     */
    var nudgedUserCooldowns: Map<String, Long>
        get() = _nudgedUserCooldowns.value
        private set(value) { _nudgedUserCooldowns.value = value }
    var hasOfflineQueuedMoments: Boolean
        get() = _hasOfflineQueuedMoments.value
        private set(value) { _hasOfflineQueuedMoments.value = value }
    /**
     * Has no setter. Only init, markSquadSwipeHintSeen and resetSquadSwipeHint change the backing
     * state.
     */
    val squadSwipeHintSeen: Boolean
        get() = _squadSwipeHintSeen.value

    /**
     * Together with activeListeningSquadIds, records what the current notification listener
     * covers, so startNotificationListener can skip re-registering for the same user and squads.
     */
    private var activeListeningUserId: String? = null
    /**
     * Job der Hintergrund-Coroutine, die den Ban-Status des Users pollt und aufhört,
     * sobald der Ban abgelaufen ist oder keine verpassten Squads mehr offen sind
     */
    private var banRefreshJob: Job? = null
    /**
     * Is non-null only while the device-session listener is active. It is removed before
     * replacement and on sign-out and clear.
     */
    private var sessionListenerRegistration: com.google.firebase.firestore.ListenerRegistration? = null
    /**
     * The listener for squad notification requests. startNotificationListener replaces it, and
     * signOut and onCleared remove it.
     */
    private var notificationListenerRegistration: com.google.firebase.firestore.ListenerRegistration? = null

    // Restores the cached profile and squad, then checks auth and loads settings.
    init {
        // The cache restore runs in its own coroutine. It is not ordered against the coroutines
        // started by checkAuthStatus below, so a fresh profile may land before or after the cached
        // one.
        viewModelScope.launch {
            val (username, name, photo) = AppCache.loadUserProfile(context)
            if (username != null) {
                _authState.value = _authState.value.copy(
                    username = username,
                    name = name,
                    avatarUrl = photo
                )
            }
            // Until a fresh load replaces it, the cached squad is both the current squad and the
            // only entry in userSquads.
            AppCache.loadCurrentSquad(context)?.let { cached ->
                _squadState.value =
                    _squadState.value.copy(currentSquad = cached, userSquads = listOf(cached))
            }
        }
        // Check for queued offline moments on startup.
        checkOfflineQueuedMoments()
        // Schedule the background sync worker.
        OfflineMomentSyncWorker.schedule(context)
        // Check and auto-login on startup
        checkAuthStatus()
        // Privacy settings, app settings and the swipe-hint flag load one after another in this
        // coroutine. Until it finishes, each holds its default value.
        viewModelScope.launch {
            loadPrivacySettings()
            loadAppSettings()
            // A missing key reads as false, so on a fresh install the hint counts as not seen
            // until markSquadSwipeHintSeen writes true.
            _squadSwipeHintSeen.value = context.squadSwipeHintSeenDataStore.data.first()[SWIPE_HINT_SEEN_KEY] ?: false
        }
    }

    /**
     * Holds the squad ids in sorted order with duplicates removed, the same form
     * startNotificationListener compares against.
     */
    private var activeListeningSquadIds: List<String> = emptyList()

    /** Re-checks auth status after a fresh interactive login. */
    fun refreshAfterLogin() = checkAuthStatus(isFreshLogin = true)

    /** Checks if the device has any queued offline moments. */
    fun checkOfflineQueuedMoments() {
        // Runs synchronously. postPhoto also sets the flag to true when it queues a moment.
        _hasOfflineQueuedMoments.value = OfflineMomentManager.hasQueuedMoments(context)
    }

    // ── Session listener (real-time device revocation) ─────────────────────────

    /**
     * Listens to the device session in real time. If it is deleted while the
     * user is logged in, the user is signed out.
     */
    private fun startSessionListener(uid: String, deviceId: String) {
        // Any earlier registration is removed first, so at most one session listener is active,
        // even when checkAuthStatus runs again after a login.
        sessionListenerRegistration?.remove()
        sessionListenerRegistration = authRepository.listenToDeviceSession(uid, deviceId) { exists ->
            if (!exists && authState.isLoggedIn) {
                Log.w("NowViewModel", "Device session was deleted remotely in real-time. Signing out.")
                // signOut also removes this listener, so a deleted session triggers sign-out only
                // once per registration.
                signOut()
            }
        }
    }

    /**
     * Setting the field to null lets a later startSessionListener or signOut skip the remove call.
     */
    private fun stopSessionListener() {
        sessionListenerRegistration?.remove()
        sessionListenerRegistration = null
    }

    /**
     * Runs two ways. With a current user it validates and records the device session in one
     * coroutine, then loads the profile there. It also starts loadUserSquads and the FCM refresh
     * in parallel, without waiting for that coroutine. With no user it marks the state as logged
     * out and stops the session listener.
     */
    private fun checkAuthStatus(isFreshLogin: Boolean = false) {
        val userId = authRepository.getCurrentUserId()
        if (userId != null) {
            viewModelScope.launch {
                // Creates the device id the first time and reuses it after that. The same id keys
                // the validity check, the recorded session and the listener.
                val deviceId = com.taldenix.now.data.local.AppCache.getOrCreateDeviceId(context)
                // The revocation check runs only for an existing session at startup. A fresh
                // interactive login skips it and goes straight to recording this device's session.
                if (!isFreshLogin) {
                    val isValid = authRepository.isSessionValid(userId, deviceId)
                    if (!isValid) {
                        android.util.Log.w("NowViewModel", "Session $deviceId for user $userId was revoked remotely. Signing out.")
                        signOut()
                        return@launch
                    }
                }
                // The session is written before the listener starts, because the listener signs
                // out whenever it reports the session as missing.
                authRepository.recordDeviceSession(userId, context)
                startSessionListener(userId, deviceId)
                
                // Loading ends before the profile fetch, so the UI shows the logged-in state with
                // the cached name while the profile is still on its way.
                authState = authState.copy(isLoading = false, isLoggedIn = true, userId = userId)
                val profile = authRepository.getUserProfile(userId)
                // With a null profile, the user stays logged in with only cached fields. No ban
                // fields, moderator data or cross-squad ban check are applied in this pass.
                if (profile == null) {
                    android.util.Log.e("NowViewModel", "Profile returned null for user $userId")
                    return@launch
                }
                
                // A ban end time becomes epoch milliseconds through toDate().time. With bypassBan
                // true, both the ban and the missed squads are cleared; for example, a user with
                // bypass and three missed squads ends up with a null ban and an empty list.
                val effectiveBan = if (profile.bypassBan) null else profile.globalBanEndTime?.toDate()?.time
                val effectiveMissed = if (profile.bypassBan) emptyList() else profile.missedSquads
                
                authState = authState.copy(
                    username = profile.username,
                    name = profile.name,
                    avatarUrl = profile.avatarUrl,
                    globalBanEndTime = effectiveBan,
                    missedSquads = effectiveMissed,
                    premiumTier = PremiumTier.fromInt(profile.premiumTier),
                    bypassBan = profile.bypassBan,
                    isCreator = profile.isCreator,
                    birthday = profile.birthday,
                    isIdentityVerified = profile.isIdentityVerified,
                    isAgeVerified = authRepository.isAge18OrOlder(profile.birthday ?: ""),
                    isModerator = profile.isModerator,
                    notificationsEnabled = profile.notificationsEnabled,
                    banReason = if (profile.bypassBan) null else profile.banReason,
                    banType = if (profile.bypassBan) null else profile.banType
                )
                // Moderation data loads only for moderators. Both loads start their own coroutines
                // and do not block the rest of this one.
                if (profile.isModerator) {
                    loadModerationReports()
                    loadModerationAuditLogs()
                }
                
                // Cache profile locally
                com.taldenix.now.data.local.AppCache.saveUserProfile(
                    context, profile.username, profile.name, profile.avatarUrl
                )

                // Enforce cross-squad bans for this user
                squadRepository.checkAndApplyCrossSquadBans(userId)
            }
            // Runs alongside the coroutine above, not after it, so both may fetch the profile and
            // write authState.
            loadUserSquads(userId)
            
            authRepository.refreshFcmToken(userId)
        } else {
            // No signed-in user, so the state is logged out and any leftover session listener is
            // removed.
            authState = authState.copy(isLoading = false, isLoggedIn = false, userId = null)
            stopSessionListener()
        }
    }

    /**
     * Normalizes the ids first; for example, ["b","a","b"] becomes ["a","b"], so order and
     * duplicates never force a new listener. If the user and the normalized ids match the active
     * listener, it returns with no change. Otherwise it removes the old listener and records the
     * new target. It registers a new listener only when at least one squad id is given.
     */
    private fun startNotificationListener(userId: String, squadIds: List<String>) {
        val normalizedSquadIds = squadIds.distinct().sorted()
        if (notificationListenerRegistration != null &&
            activeListeningUserId == userId &&
            activeListeningSquadIds == normalizedSquadIds
        ) {
            return
        }

        notificationListenerRegistration?.remove()
        activeListeningUserId = userId
        activeListeningSquadIds = normalizedSquadIds
        
        if (normalizedSquadIds.isNotEmpty()) {
            android.util.Log.d("SquadNotification", "Initializing bridge for ${normalizedSquadIds.size} squads")
            // The callback reads the settings at the moment each request arrives, so a later
            // change to notification preferences takes effect without re-registering.
            notificationListenerRegistration = squadRepository.listenForNotificationRequests(userId, normalizedSquadIds) { squadId, senderId, type, title, data ->
                val currentPrefs = appSettingsState.notificationPreferences
                // Both the account-level and the in-app setting must allow notifications
                if (!authState.notificationsEnabled || !currentPrefs.enabled) {
                    android.util.Log.d("SquadNotification", "Skipping notification: user disabled notifications in settings")
                    return@listenForNotificationRequests
                }
                // The callback is not a suspend function, so handleSquadNotification runs in a new
                // viewModelScope coroutine for each request.
                viewModelScope.launch {
                    handleSquadNotification(squadId, senderId, type, currentPrefs, data)
                }
            }
        }
    }

    /**
     * Enforces a five-minute cooldown per target user, across all squads. With the last nudge at
     * 1,000,000 ms and now at 1,200,000 ms, the gap of 200,000 is below 300,000, so the call is
     * ignored. A user with no entry counts as last nudged at 0, so the first nudge always passes.
     */
    fun sendNudge(targetUserId: String, squadId: String) {
        val senderId = authState.userId ?: return
        val now = System.currentTimeMillis()
        val lastNudge = nudgedUserCooldowns[targetUserId] ?: 0L
        if (now - lastNudge < 5 * 60_000L) return
        
        // The cooldown is recorded before the send starts and stays in place whatever the send's
        // outcome.
        nudgedUserCooldowns = nudgedUserCooldowns + (targetUserId to now)
        viewModelScope.launch {
            squadRepository.sendNudge(squadId, targetUserId, senderId)
        }
    }

    /**
     * Replaces the whole AppSettingsState, so any field not read here goes back to its default.
     */
    suspend fun loadAppSettings() {
        val cameraMode = AppSettingsPreferences.getCameraMode(context)
        val notificationPreferences = AppSettingsPreferences.getNotificationPreferences(context)
        appSettingsState = AppSettingsState(
            cameraMode = cameraMode,
            notificationPreferences = notificationPreferences,
        )
    }

    /**
     * The UI state changes at once, and persistence follows asynchronously.
     */
    fun setCameraMode(mode: CameraMode) {
        appSettingsState = appSettingsState.copy(cameraMode = mode)
        viewModelScope.launch {
            AppSettingsPreferences.setCameraMode(context, mode)
        }
    }

    // ─── Notification Preferences ─────────────────────────────────────────────

    fun updateNotificationPreferences(preferences: NotificationPreferences) {
        // The in-app preferences always update. The account-level flag, the user's own member row
        // and the remote value change only when the enabled flag really differs from authState.
        appSettingsState = appSettingsState.copy(notificationPreferences = preferences)
        if (authState.notificationsEnabled != preferences.enabled) {
            val userId = authState.userId
            authState = authState.copy(notificationsEnabled = preferences.enabled)
            if (userId != null) {
                // The user's own entry in the loaded member list is patched, so the squad home
                // shows the new setting without a reload.
                val current = squadHomeState
                val members = current.members.map { member ->
                    if (member.userId == userId) {
                        member.copy(notificationsEnabled = preferences.enabled)
                    } else {
                        member
                    }
                }
                squadHomeState = current.copy(members = members)
                viewModelScope.launch { authRepository.updateNotificationsEnabled(userId, preferences.enabled) }
            }
        }
        viewModelScope.launch {
            AppSettingsPreferences.setNotificationPreferences(context, preferences)
        }
    }

    // ─── Privacy ──────────────────────────────────────────────────────────────

    suspend fun loadPrivacySettings() {
        // Reads both values before building the state, so privacyState is replaced in one write.
        val appLock       = PrivacyPreferences.getAppLock(context)
        val protectedIds  = PrivacyPreferences.getProtectedSquads(context)
        privacyState = PrivacyState(
            appLockEnabled      = appLock,
            protectedSquadIds   = protectedIds
        )
    }

    /**
     * Unlike setCameraMode, this writes the preference first and only then updates the state, so
     * the UI reflects the lock only after it is stored.
     */
    fun setAppLock(enabled: Boolean) {
        viewModelScope.launch {
            PrivacyPreferences.setAppLock(context, enabled)
            privacyState = privacyState.copy(appLockEnabled = enabled)
        }
    }

    /**
     * Calls the suspend overload, which takes protect first and squadId second.
     */
    fun toggleSquadProtection(squadId: String, protect: Boolean) {
        viewModelScope.launch {
            toggleSquadProtection(protect, squadId)
        }
    }

    // ─── Account Deletion ────────────────────────────────────────────────────

    fun deleteAccount(onSuccess: () -> Unit) {
        // On success it clears the local cache and resets auth and squad state, then calls
        // onSuccess. On failure it keeps the user and shows the error message.
        val userId = authState.userId ?: return
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, error = null)
            authRepository.deleteAccount(userId).fold(
                onSuccess = {
                    AppCache.clear(context)
                    authState = AuthState()
                    squadState = SquadState()
                    onSuccess()
                },
                onFailure = { e ->
                    authState = authState.copy(isLoading = false, error = e.message)
                }
            )
        }
    }

    /**
     * Removes both Firestore listeners, cancels the ban polling job and disconnects billing, so no
     * callback reaches this ViewModel after it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        stopSessionListener()
        notificationListenerRegistration?.remove()
        banRefreshJob?.cancel()
        billingRepository.disconnect()
    }

    /**
     * On success it marks the user as logged in with the chosen username and no avatar, then calls
     * onSuccess.
     */
    fun signUp(email: String, password: String, username: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, error = null)
            authRepository.signUp(email, password, username)
                .onSuccess { userId ->
                    authState = authState.copy(
                        isLoading = false,
                        isLoggedIn = true,
                        userId = userId,
                        username = username,
                        avatarUrl = null
                    )
                    onSuccess()
                }
                .onFailure { e ->
                    authState = authState.copy(isLoading = false, error = e.message)
                }
        }
    }

    /**
     * On success it updates the state, starts signInUser in its own coroutine, loads squads,
     * refreshes the FCM token and calls onSuccess right away, without waiting for those loads.
     */
    fun signIn(email: String, password: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, error = null)
            authRepository.signIn(email, password)
                .onSuccess { userId ->
                    authState = authState.copy(
                        isLoading = false,
                        isLoggedIn = true,
                        userId = userId
                    )
                    // This is launched separately, so signInUser runs alongside loadUserSquads
                    // instead of holding up onSuccess.
                    viewModelScope.launch { signInUser(userId) }
                    loadUserSquads(userId)
                    authRepository.refreshFcmToken(userId)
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

    /**
     * Both listeners are removed synchronously, before the async sign-out. A remote session
     * deletion or notification request arriving during sign-out is therefore not handled.
     */
    fun signOut() {
        stopSessionListener()
        notificationListenerRegistration?.remove()
        // The id is read now, before launching, so signOutUser gets the user who was signed in
        // at the time of the call.
        val userId = authState.userId
        viewModelScope.launch {
            signOutUser(userId)
        }
    }

    /**
     * Follows the same success path as signIn, and also sets the username and a NONE premium tier.
     * onComplete is optional and runs only on success.
     */
    fun createUserProfile(userId: String, username: String, name: String, phone: String, email: String, onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, error = null)
            authRepository.createUserProfile(userId, username, name, phone, email)
                .onSuccess {
                    authState = authState.copy(
                        isLoading = false,
                        isLoggedIn = true,
                        userId = userId,
                        username = username,
                        premiumTier = PremiumTier.NONE // New users start with no premium tier
                    )
                    viewModelScope.launch { signInUser(userId) }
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

    /**
     * On success, loadUserSquads clears isLoading when it finishes, and onSuccess gets the new
     * squad's invite code. On failure, isLoading is cleared here and the error is set.
     */
    fun createSquad(name: String, isNsfw: Boolean = false, onSuccess: (String) -> Unit) {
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

    /**
     * Before any network call, it checks the count of squads already loaded against the tier's
     * maxSquads. For example, with maxSquads 3 and three squads in userSquads, it sets the limit
     * error and returns. The code "NOWOFFCL", in any letter case, skips this check.
     */
    fun joinSquad(inviteCode: String, onSuccess: (String) -> Unit) {
        val userId = authState.userId ?: return

        // Check squad limit (NOWOFFCL bypasses the limit)
        val isOfficialInviteCode = inviteCode.uppercase() == "NOWOFFCL"
        if (!isOfficialInviteCode) {
            val maxSquads = authState.premiumTier.maxSquads
            val currentSquadCount = squadState.userSquads.size
            if (currentSquadCount >= maxSquads) {
                squadState = squadState.copy(
                    isLoading = false,
                    error = "You've reached your squad limit ($maxSquads). Upgrade to join more."
                )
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

    /**
     * Sets loading, applies cross-squad bans, then refreshes the profile fields and excuse state.
     * After that it fetches the squad list, picks the current squad, caches it and starts the
     * notification listener. Each step waits for the one before it in this coroutine.
     */
    private fun loadUserSquads(userId: String) {
        viewModelScope.launch {
            squadState = squadState.copy(isLoading = true)

            // Apply cross-squad bans before the profile and squads are loaded
            squadRepository.checkAndApplyCrossSquadBans(userId)

            val user = authRepository.getUserProfile(userId)
            if (user != null) {
                val isGlobalBanBypassUser = user.bypassBan
                // Uses the same bypass rule as checkAuthStatus: bypass users get no ban time and
                // no missed squads. Unlike that method, this one leaves premiumTier, isModerator
                // and notificationsEnabled unchanged.
                val banTimestamp = if (!isGlobalBanBypassUser) user.globalBanEndTime?.toDate() else null
                val banTimeMs = banTimestamp?.time
                val missed = if (isGlobalBanBypassUser) emptyList() else user.missedSquads

                authState =
                    authState.copy(
                        username = user.username,
                        name = user.name,
                        avatarUrl = user.avatarUrl,
                        globalBanEndTime = banTimeMs,
                        missedSquads = missed,
                        bypassBan = isGlobalBanBypassUser,
                        isCreator = user.isCreator,
                        birthday = user.birthday,
                        isIdentityVerified = user.isIdentityVerified,
                        isAgeVerified = authRepository.isAge18OrOlder(user.birthday ?: ""),
                        banReason = if (isGlobalBanBypassUser) null else user.banReason,
                        banType = if (isGlobalBanBypassUser) null else user.banType
                    )

                AppCache.saveUserProfile(this@NowViewModel.context, user.username, user.name, user.avatarUrl)

                // Collect missed squads where an excuse is pending or already written; failed lookups are skipped
                val submitted = mutableSetOf<String>()
                // Reads one member document per missed squad, one after another. A squad counts as
                // submitted when its banStatus is "PENDING_EXCUSE" or its excuseText is not blank.
                // For example, a blank excuse with status "BANNED" is left out. A read that throws
                // only skips that squad.
                missed.forEach { squadId ->
                    try {
                        val doc = FirebaseConfig.firestore.collection("squads").document(squadId)
                            .collection("members").document(userId).get().await()
                        if (doc.getString("banStatus") == "PENDING_EXCUSE" || !doc.getString("excuseText").isNullOrBlank()) {
                            submitted.add(squadId)
                        }
                    } catch (_: Exception) {}
                }
                // The set is replaced, not merged, so squads no longer missed drop out of
                // submittedExcuses.
                submittedExcuses = submitted
                // Polling starts only while at least one excuse is pending. The poll stops by
                // itself once the ban ends or no missed squads remain.
                if (submitted.isNotEmpty()) startBanRefreshPolling()
            }

            // The choice of current squad on the next line compares against squadState as it is at
            // this point, which includes a squad set by switchSquad.
            val squads = squadRepository.getUserSquads(userId)
            // The current squad stays current while the user is still in it; otherwise the first
            // squad returned becomes current. With no squads it is null and the cached squad is
            // left as it was.
            val currentSquad = squads.find { it.id == squadState.currentSquad?.id } ?: squads.firstOrNull()
            squadState =
                squadState.copy(
                    isLoading = false,
                    currentSquad = currentSquad,
                    userSquads = squads
                )

            if (currentSquad != null) {
                // The current squad is cached for the next cold start. A missing leaderId is
                // stored as an empty string.
                AppCache.saveCurrentSquad(
                    this@NowViewModel.context,
                    currentSquad.id,
                    currentSquad.name,
                    currentSquad.inviteCode,
                    currentSquad.leaderId ?: ""
                )
            }

            // Listens for notifications from every squad the user belongs to. An unchanged squad
            // set keeps the existing listener.
            startNotificationListener(userId, squads.map { it.id })
        }
    }

    /**
     * Ignores ids that are not in userSquads. It resets the home state so the member list is
     * empty, which makes the next loadSquadMembers show loading as a first load.
     */
    fun switchSquad(squadId: String) {
        val target = squadState.userSquads.find { it.id == squadId } ?: return
        squadState = squadState.copy(currentSquad = target)
        squadHomeState = SquadHomeState()
        loadSquadMembers()
    }

    /**
     * Looks up the squad for invite code "NOWOFFCL" and stores its memberCount on success.
     */
    fun loadOfficialSquadMemberCount() {
        viewModelScope.launch {
            val result = squadRepository.getSquadByInviteCode("NOWOFFCL")
            result.onSuccess { officialSquadMemberCount = it.memberCount }
        }
    }

    // ── Billing ─────────────────────────────────────────────────────────────
    fun initBilling() {
        // The purchase callback reads the signed-in user when it fires, not when it is registered.
        // Purchases that finish with no user are dropped.
        billingRepository.setOnPurchaseSuccess { tier ->
            val userId = authState.userId ?: return@setOnPurchaseSuccess
            viewModelScope.launch {
                updateBillingTier(userId, tier)
            }
        }
        // Billing errors are shown through authState.error, the same field that auth failures use.
        billingRepository.setOnPurchaseError {
            authState = authState.copy(error = it)
        }
        // Once the connection is ready, refreshBillingState runs in viewModelScope.
        billingRepository.connect({
            viewModelScope.launch { refreshBillingState() }
        })
    }

    /**
     * Starts the billing flow only when both productDetails and offerToken are present. Otherwise
     * it sets the "Product not available" error.
     */
    fun purchaseTier(activity: Activity, tier: PremiumTier, productDetails: com.android.billingclient.api.ProductDetails?, offerToken: String?) {
        // Both the product details and the offer token are needed. Otherwise the error goes out
        // through error.
        if (productDetails != null && offerToken != null) {
            billingRepository.launchBillingFlow(activity, productDetails, offerToken)
        } else {
            authState = authState.copy(
                error = "Product not available. Check your connection."
            )
        }
    }

    /**
     * Reloads the user's squads after verifySquad returns, whatever its result, if someone is
     * signed in.
     */
    fun verifySquad(squadId: String) {
        viewModelScope.launch {
            squadRepository.verifySquad(squadId)
            val userId = authState.userId ?: return@launch
            loadUserSquads(userId)
        }
    }

    /**
     * Nothing is sent for a moment the reporter owns, or when no one is signed in.
     */
    fun reportScreenshotAttempt(squadId: String, momentOwnerId: String, momentId: String) {
        val reporterId = authState.userId ?: return
        if (reporterId == momentOwnerId) return
        viewModelScope.launch {
            squadRepository.reportScreenshotAttempt(squadId, momentOwnerId, momentId, reporterId)
        }
    }

    /**
     * For self-reports or when no one is signed in, it returns without calling onResult. Otherwise
     * onResult receives whether the repository call succeeded.
     */
    fun reportUser(squadId: String, reportedUserId: String, reason: String, details: String = "", onResult: ((Boolean) -> Unit)? = null) {
        val reporterId = authState.userId ?: return
        if (reporterId == reportedUserId) return
        viewModelScope.launch {
            val result = squadRepository.reportUser(squadId, reportedUserId, reporterId, reason, details)
            onResult?.invoke(result.isSuccess)
        }
    }

    /**
     * A failed fetch keeps the previous list. The loading flag is cleared either way, because it
     * is set after the call returns.
     */
    fun loadModerationReports() {
        viewModelScope.launch {
            isLoadingModeration = true
            squadRepository.getModerationReports().onSuccess {
                moderationReports = it
            }
            isLoadingModeration = false
        }
    }

    fun loadModerationAuditLogs() {
        viewModelScope.launch {
            isLoadingAuditLogs = true
            squadRepository.getModerationAuditLogs().onSuccess {
                moderationAuditLogs = it
            }
            isLoadingAuditLogs = false
        }
    }

    /**
     * Needs a signed-in moderator. On success it removes the report from the local list, reloads
     * the audit log and calls onComplete. On failure it does nothing visible.
     */
    fun applyModeratorAction(report: ModerationReport, action: ModerationAction, onComplete: (() -> Unit)? = null) {
        val moderatorId = authState.userId ?: return
        // "Moderator" stands in when no username is loaded.
        val moderatorUsername = authState.username ?: "Moderator"
        viewModelScope.launch {
            val result = squadRepository.applyModeratorAction(report, action, moderatorId, moderatorUsername)
            if (result.isSuccess) {
                moderationReports = moderationReports.filterNot { it.reportId == report.reportId }
                loadModerationAuditLogs()
                onComplete?.invoke()
            }
        }
    }

    /**
     * On success it marks the squad as submitted at once, reloads squads, restarts ban polling and
     * calls onSuccess. Failures are silent.
     */
    fun submitExcuse(squadId: String, text: String, onSuccess: () -> Unit) {
        val userId = authState.userId ?: return
        viewModelScope.launch {
            val result = squadRepository.submitExcuse(squadId, userId, text)
            result.onSuccess {
                submittedExcuses = submittedExcuses + squadId
                loadUserSquads(userId)
                startBanRefreshPolling()
                onSuccess()
            }
        }
    }

    /**
     * Only one polling job runs at a time, because a new call cancels the old one. Every 15 s it
     * re-reads the profile and updates the ban fields. It stops when the user signs out, the ban
     * is bypassed, absent or past, or no missed squads remain, reloading squads before the last
     * stop. A null profile just waits for the next round.
     */
    private fun startBanRefreshPolling() {
        banRefreshJob?.cancel()
        banRefreshJob = viewModelScope.launch {
            while (true) {
                delay(15_000L)  // alle 15 Sekunden prüfen

                val userId = authState.userId ?: break
                val profile = authRepository.getUserProfile(userId)

                if (profile != null) {
                    // bypassBan: Ban wie nicht vorhanden behandeln
                    val bypassBan = profile.bypassBan
                    val banEndTime = if (bypassBan) null
                                     else profile.globalBanEndTime?.toDate()?.time
                    val missedSquads = if (bypassBan) emptyList() else profile.missedSquads
                    authState = authState.copy(
                        globalBanEndTime = banEndTime,
                        missedSquads     = missedSquads,
                        bypassBan        = bypassBan,
                        banReason        = if (bypassBan) null else profile.banReason,
                        banType          = if (bypassBan) null else profile.banType
                    )

                    // Wenn Ban abgelaufen / gebypasst oder keine verpassten Squads → Squads laden und Polling stoppen
                    if (bypassBan || banEndTime == null || banEndTime <= System.currentTimeMillis() || missedSquads.isEmpty()) {
                        loadUserSquads(userId)
                        break
                    }
                }
            }
        }
    }

    /** Gibt eine Stimme zur Ausrede eines Squad-Mitglieds ab. */
    fun voteOnExcuse(squadId: String, targetUserId: String, accept: Boolean) {
        // The voter's choice is stored under voterId in the target's excuseVotes, so voting again
        // replaces the earlier vote. On failure the optimistic vote stays and the error is set.
        val voterId = authState.userId ?: return
        // Optimistic update: Abstimmung sofort im UI spiegeln
        squadHomeState = squadHomeState.copy(
            members = squadHomeState.members.map { m ->
                if (m.userId == targetUserId) m.copy(
                    excuseVotes = m.excuseVotes + (voterId to accept)
                ) else m
            }
        )
        // On success the members are reloaded, and the server state replaces the optimistic one.
        viewModelScope.launch {
            squadRepository.voteOnExcuse(squadId, targetUserId, voterId, accept).fold(
                onSuccess = {
                    // Nach DB-Update Mitglieder neu laden um konsistenten Zustand zu haben
                    loadSquadMembers()
                },
                onFailure = { e ->
                    squadHomeState = squadHomeState.copy(error = e.message)
                }
            )
        }
    }

    /**
     * On success it reloads members. On failure it puts the error into squadHomeState.
     */
    fun setMemberNickname(squadId: String, targetUserId: String, nickname: String) {
        viewModelScope.launch {
            squadRepository.setMemberNickname(squadId, targetUserId, nickname).fold(
                onSuccess  = { loadSquadMembers() },
                onFailure  = { squadHomeState = squadHomeState.copy(error = it.message) }
            )
        }
    }

    /**
     * On success it reloads members. On failure it puts the error into squadHomeState.
     */
    fun setMemberRequiredMoments(squadId: String, targetUserId: String, requiredMoments: Int) {
        viewModelScope.launch {
            squadRepository.setMemberRequiredMoments(squadId, targetUserId, requiredMoments).fold(
                onSuccess  = { loadSquadMembers() },
                onFailure  = { squadHomeState = squadHomeState.copy(error = it.message) }
            )
        }
    }

    /**
     * Clears only the auth and squad errors. squadHomeState.error is left as it is.
     */
    fun clearError() {
        authState = authState.copy(error = null)
        squadState = squadState.copy(error = null)
    }

    // ========================================
    // SQUAD MEMBERS LADEN
    // ========================================

    fun loadSquadMembers() {
        // The squad is captured at call time, so a result that arrives after a switch is still
        // written for the squad captured here.
        val currentSquad = squadState.currentSquad ?: return
        val leaderId = currentSquad.leaderId
        viewModelScope.launch {
            // The spinner shows only when the list is empty. Later refreshes replace the members
            // without blanking the screen.
            val isFirstLoad = squadHomeState.members.isEmpty()
            if (isFirstLoad) squadHomeState = squadHomeState.copy(isLoading = true, error = null)
            val members = squadRepository.getSquadMembers(currentSquad.id, leaderId)
            squadHomeState = squadHomeState.copy(isLoading = false, members = members)
        }
    }

    /**
     * Needs a user and a current squad. When offline, it queues the photo, flags queued moments
     * and schedules the sync worker without trying the network. When online, it uploads and falls
     * back to the same queue path if the upload fails. onSuccess is called in all three outcomes.
     */
    fun postPhoto(photoFile: File, caption: String?, onSuccess: () -> Unit) {
        val userId = authState.userId ?: return
        val squadId = squadState.currentSquad?.id ?: return

        viewModelScope.launch {
            squadHomeState = squadHomeState.copy(isPosting = true)

            // Offline = queue immediately, zero network calls
            if (!NetworkUtils.isInternetAvailable(context)) {
                // Queues the photo, flags queued moments and schedules the sync worker, the same
                // steps as the failure branch below.
                OfflineMomentManager.enqueueMoment(context, squadId, userId, photoFile, caption)
                hasOfflineQueuedMoments = true
                OfflineMomentSyncWorker.schedule(context)
                // lastPostTime is set even for a queued moment, so it records when the user
                // posted, not when the upload landed.
                squadHomeState = squadHomeState.copy(isPosting = false, lastPostTime = System.currentTimeMillis())
                onSuccess()
                return@launch
            }

            // Online = try upload, fall back to queue on any error
            val result = squadRepository.postPhoto(squadId, userId, photoFile, caption)
            result.onSuccess {
                squadHomeState = squadHomeState.copy(isPosting = false, lastPostTime = System.currentTimeMillis())
                // Waits 500 ms after the upload before reloading members.
                delay(500L)
                loadSquadMembers()
                onSuccess()
            }.onFailure {
                // A failed upload takes the offline path, so the caller sees success while the
                // moment waits in the queue.
                OfflineMomentManager.enqueueMoment(context, squadId, userId, photoFile, caption)
                hasOfflineQueuedMoments = true
                OfflineMomentSyncWorker.schedule(context)
                squadHomeState = squadHomeState.copy(isPosting = false, lastPostTime = System.currentTimeMillis())
                onSuccess()
            }
        }
    }
    
    /**
     * On success it reloads squads, which picks a new current squad or none, clears the home state
     * and calls onSuccess. On failure it sets squadState.error.
     */
    fun leaveSquad(onSuccess: () -> Unit) {
        val userId = authState.userId ?: return
        val squadId = squadState.currentSquad?.id ?: return
        
        viewModelScope.launch {
            val result = squadRepository.leaveSquad(userId, squadId)
            result.onSuccess {
                loadUserSquads(userId)
                squadHomeState = SquadHomeState()
                onSuccess()
            }.onFailure { error ->
                squadState = squadState.copy(error = error.message)
            }
        }
    }

    /**
     * Calls squadRepository.leaveSquad with the current squad. It then follows the same success
     * and failure steps as leaveSquad.
     */
    fun deleteSquad(onSuccess: () -> Unit) {
        val userId = authState.userId ?: return
        val squadId = squadState.currentSquad?.id ?: return
        
        viewModelScope.launch {
            val result = squadRepository.leaveSquad(userId, squadId)
            result.onSuccess {
                loadUserSquads(userId)
                squadHomeState = SquadHomeState()
                onSuccess()
            }.onFailure { error ->
                squadState = squadState.copy(error = error.message)
            }
        }
    }
    
    /**
     * On success it updates the state, caches the new names in a separate coroutine and reloads
     * members so the user's own row shows them.
     */
    fun updateUserProfile(username: String, name: String, onSuccess: () -> Unit) {
        val userId = authState.userId ?: return
        
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, error = null)
            val result = authRepository.updateUserProfile(userId, username, name)
            result.onSuccess {
                authState = authState.copy(isLoading = false, username = username, name = name)
                viewModelScope.launch { updateUserProfileCache(username, name) }
                loadSquadMembers()
                onSuccess()
            }.onFailure { error ->
                authState = authState.copy(isLoading = false, error = error.message)
            }
        }
    }

    /**
     * The new avatar URL is saved in a separate coroutine, and members are reloaded so the user's
     * own row shows it.
     */
    fun updateAvatar(uri: Uri) {
        val userId = authState.userId ?: return
        
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, error = null)
            val result = authRepository.updateAvatar(userId, uri, context)
            result.onSuccess { newUrl ->
                authState = authState.copy(isLoading = false, avatarUrl = newUrl)
                viewModelScope.launch { saveAvatar(newUrl) }
                loadSquadMembers()
            }.onFailure { error ->
                authState = authState.copy(isLoading = false, error = error.message)
            }
        }
    }

    /**
     * Unlike updateNotificationPreferences, this always writes the account flag, even when it is
     * unchanged. It stores the local preference first and then the remote flag, in one coroutine.
     */
    fun toggleNotifications(enabled: Boolean) {
        val userId = authState.userId ?: return
        val updatedPreferences = appSettingsState.notificationPreferences.copy(enabled = enabled)

        appSettingsState = appSettingsState.copy(
            notificationPreferences = updatedPreferences
        )

        authState = authState.copy(notificationsEnabled = enabled)

        squadHomeState = squadHomeState.copy(
            members = squadHomeState.members.map { member ->
                if (member.userId == userId) {
                    member.copy(notificationsEnabled = enabled)
                } else {
                    member
                }
            }
        )

        viewModelScope.launch {
            AppSettingsPreferences.setNotificationPreferences(context, updatedPreferences)
            authRepository.updateNotificationsEnabled(userId, enabled)
        }
    }

    /**
     * Adds the user to seenBy only when the id is not already there, so repeat calls never
     * duplicate it. It matches the moment under every member, not only its author.
     */
    fun markMomentAsSeen(momentId: String) {
        val userId = authState.userId ?: return
        val squadId = squadState.currentSquad?.id ?: return

        squadHomeState = squadHomeState.copy(
            members = squadHomeState.members.map { member ->
                member.copy(
                    moments = member.moments.map { moment ->
                        if (moment.id == momentId && !moment.seenBy.contains(userId)) {
                            moment.copy(seenBy = moment.seenBy + userId)
                        } else {
                            moment
                        }
                    }
                )
            }
        )

        viewModelScope.launch {
            squadRepository.markMomentAsSeen(squadId, momentId, userId)
        }
    }

    /**
     * Replaces any earlier score from this user and recomputes the mean locally. For example,
     * ratings {a:4, b:2} plus a score of 5 from this user give (4+2+5)/3 ≈ 3.67. Only the author's
     * moments are searched.
     */
    fun rateMoment(momentId: String, authorId: String, score: Int) {
        val userId = authState.userId ?: return
        val squadId = squadState.currentSquad?.id ?: return

        squadHomeState = squadHomeState.copy(
            members = squadHomeState.members.map { member ->
                if (member.userId == authorId) {
                    member.copy(
                        moments = member.moments.map { moment ->
                            if (moment.id == momentId) {
                                val newRatings = moment.ratings.toMutableMap()
                                newRatings[userId] = score
                                moment.copy(
                                    ratings = newRatings,
                                    averageRating = if (newRatings.isEmpty()) 0f else newRatings.values.sum().toFloat() / newRatings.size
                                )
                            } else {
                                moment
                            }
                        }
                    )
                } else {
                    member
                }
            }
        )

        viewModelScope.launch {
            squadRepository.rateMoment(squadId, momentId, authorId, userId, score)
        }
    }

    /**
     * Records this device's session before listing, so the current device is always among the
     * results. Any exception is logged, and the loading flag is cleared in finally.
     */
    fun loadUserSessions() {
        val userId = authState.userId ?: return
        viewModelScope.launch {
            isLoadingSessions = true
            try {
                authRepository.recordDeviceSession(userId, context)
                val currentDeviceId = AppCache.getOrCreateDeviceId(context)
                userSessions = authRepository.getUserSessions(userId, currentDeviceId)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading user sessions", e)
            } finally {
                isLoadingSessions = false
            }
        }
    }

    /**
     * Delete a specific session
     */
    fun deleteSession(sessionId: String, onSuccess: () -> Unit) {
        // On success it removes the session locally and calls onSuccess. Failures leave the list
        // as it is.
        val userId = authState.userId ?: return
        viewModelScope.launch {
            authRepository.deleteSession(userId, sessionId).onSuccess {
                userSessions = userSessions.filter { it.id != sessionId }
                onSuccess()
            }
        }
    }

    /**
     * Delete all other sessions except the current device
     */
    fun deleteAllOtherSessions(onSuccess: () -> Unit = {}) {
        // Locally it keeps only the entries marked isCurrent.
        val userId = authState.userId ?: return
        viewModelScope.launch {
            val deviceId = AppCache.getOrCreateDeviceId(context)
            authRepository.deleteAllOtherSessions(userId, deviceId).onSuccess {
                userSessions = userSessions.filter { it.isCurrent }
                onSuccess()
            }
        }
    }

    /**
     * Update the name of the current squad
     */
    fun updateSquadName(newName: String, onSuccess: () -> Unit = {}) {
        // Patches both currentSquad and its entry in userSquads, so the name stays consistent
        // without a reload.
        val squadId = squadState.currentSquad?.id ?: return
        viewModelScope.launch {
            squadRepository.updateSquadName(squadId, newName).onSuccess {
                squadState = squadState.copy(
                    currentSquad = squadState.currentSquad?.copy(name = newName),
                    userSquads = squadState.userSquads.map {
                        if (it.id == squadId) it.copy(name = newName) else it
                    }
                )
                onSuccess()
            }
        }
    }

    /**
     * Kick a member from the current squad
     */
    fun kickSquadMember(targetUserId: String, onSuccess: () -> Unit = {}) {
        // Only the current squad is affected. On success it reloads members.
        val squadId = squadState.currentSquad?.id ?: return
        viewModelScope.launch {
            squadRepository.kickMember(squadId, targetUserId).onSuccess {
                loadSquadMembers()
                onSuccess()
            }
        }
    }

    /**
     * Unban a member from the current squad
     */
    fun unbanSquadMember(targetUserId: String, onSuccess: () -> Unit = {}) {
        // Only the current squad is affected. On success it reloads members.
        val squadId = squadState.currentSquad?.id ?: return
        viewModelScope.launch {
            squadRepository.unbanMember(squadId, targetUserId).onSuccess {
                loadSquadMembers()
                onSuccess()
            }
        }
    }

    /**
     * The DataStore write finishes before the in-memory flag changes, so the stored value and the
     * UI agree.
     */
    fun markSquadSwipeHintSeen() {
        viewModelScope.launch {
            context.squadSwipeHintSeenDataStore.edit { prefs ->
                prefs[SWIPE_HINT_SEEN_KEY] = true
            }
            _squadSwipeHintSeen.value = true
        }
    }

    /**
     * Writes false to DataStore first, then updates the in-memory flag, so the hint shows again.
     */
    fun resetSquadSwipeHint() {
        viewModelScope.launch {
            context.squadSwipeHintSeenDataStore.edit { prefs ->
                prefs[SWIPE_HINT_SEEN_KEY] = false
            }
            _squadSwipeHintSeen.value = false
        }
    }

    /**
     * On success it sets the new leader locally at once, then reloads members and the squad list.
     */
    fun transferSquadOwnership(newLeaderId: String, onSuccess: () -> Unit) {
        val currentSquad: Squad = squadState.currentSquad ?: return
        viewModelScope.launch {
            val result = squadRepository.transferSquadOwnership(currentSquad.id, newLeaderId)
            if (result.isSuccess) {
                squadState = squadState.copy(currentSquad = currentSquad.copy(leaderId = newLeaderId))
                loadSquadMembers()
                authState.userId?.let { loadUserSquads(it) }
                onSuccess()
            }
        }
    }

    /**
     * The squad can be any of the user's squads. It is patched in userSquads and, if current, in
     * currentSquad. onError gets a default message when the exception has none.
     */
    fun setSquadNsfwStatus(squadId: String, isNsfw: Boolean, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            val result = squadRepository.setSquadNsfwStatus(squadId, isNsfw)
            result.onSuccess {
                val updatedUserSquads = squadState.userSquads.map { squad ->
                    if (squad.id == squadId) squad.copy(isNsfw = isNsfw) else squad
                }
                val updatedCurrentSquad = squadState.currentSquad?.let { current ->
                    if (current.id == squadId) current.copy(isNsfw = isNsfw) else current
                }
                squadState = squadState.copy(
                    userSquads = updatedUserSquads,
                    currentSquad = updatedCurrentSquad
                )
                onSuccess()
            }.onFailure { error ->
                onError(error.message ?: "Failed to update NSFW status")
            }
        }
    }

    /**
     * On success the trimmed birthday is stored and the user counts as age-verified. On failure
     * onError gets the repository message or a default.
     */
    fun saveUserBirthday(birthdayStr: String, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        val userId = authState.userId ?: return
        viewModelScope.launch {
            val result = authRepository.saveUserBirthday(userId, birthdayStr)
            result.onSuccess {
                authState = authState.copy(birthday = birthdayStr.trim(), isAgeVerified = true)
                onSuccess()
            }.onFailure { error ->
                onError(error.message ?: "Must be 18 or older.")
            }
        }
    }

    /**
     * On success the trimmed birthday is stored, and the user counts as both identity- and
     * age-verified.
     */
    fun saveOwnerIdentity(
        legalName: String,
        birthdayStr: String,
        idNumber: String,
        country: String,
        province: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        val userId = authState.userId ?: return
        viewModelScope.launch {
            val result = authRepository.saveOwnerIdentity(userId, legalName, birthdayStr, idNumber, country, province)
            result.onSuccess {
                authState = authState.copy(birthday = birthdayStr.trim(), isIdentityVerified = true, isAgeVerified = true)
                onSuccess()
            }.onFailure { error ->
                onError(error.message ?: "Identity verification failed.")
            }
        }
    }

    /**
     * loadUserSquads starts its own coroutine and is not awaited, so onFinished can run before
     * squads finish reloading. Members are fetched for the squad captured at call time.
     */
    fun refreshSquad(onFinished: () -> Unit = {}) {
        val currentSquad = squadState.currentSquad ?: return
        val userId = authState.userId ?: return
        
        viewModelScope.launch {
            squadHomeState = squadHomeState.copy(isLoading = true)
            loadUserSquads(userId)
            val members = squadRepository.getSquadMembers(currentSquad.id, currentSquad.leaderId)
            squadHomeState = squadHomeState.copy(isLoading = false, members = members)
            onFinished()
        }
    }

    companion object {
        private const val TAG = "NowViewModel"

        /**
         * The single boolean key that marks the swipe hint as seen.
         */
        private val SWIPE_HINT_SEEN_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("squad_swipe_hint_seen")
        /**
         * Held in the companion object, so every instance of this ViewModel shares one DataStore
         * for the "now_preferences" file.
         */
        private val Context.squadSwipeHintSeenDataStore by androidx.datastore.preferences.preferencesDataStore(name = "now_preferences")
    }
}
