package com.taldenix.now.presentation

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.data.local.AppSettingsPreferences
import com.taldenix.now.data.local.CameraMode
import com.taldenix.now.data.local.NotificationPreferences
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.SquadRepository
import com.taldenix.now.domain.model.PremiumTier
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.launch

/**
 * isLoading starts true and is only cleared once checkAuthStatus finds a user or finds none.
 */
data class AuthState(
    val isLoading: Boolean = true,
    val isLoggedIn: Boolean = false,
    val userId: String? = null,
    val username: String? = null,
    val name: String? = null,
    val avatarUrl: String? = null,
    val globalBanUntil: Long? = null,
    val missedSquads: List<Map<String, Any>> = emptyList(),
    val errorMessage: String? = null,
    val isPremium: PremiumTier = PremiumTier.NONE,
    val bypassBan: Boolean = false,
    val isCreator: Boolean = false,
    val birthday: String? = null,
    val isIdentityVerified: Boolean = false,
    val isAge18OrOlder: Boolean = false,
    val isModerator: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val banReason: String? = null,
    val banType: String? = null
)

data class AppSettingsState(
    val cameraMode: CameraMode = CameraMode.CLASSIC,
    val notificationPreferences: NotificationPreferences = NotificationPreferences()
)

class NowViewModel(application: Application) : AndroidViewModel(application) {

    val authRepository = AuthRepository()
    private val squadRepository = SquadRepository()
    private val context = application.applicationContext

    var authState by mutableStateOf(AuthState())
        private set

    var appSettingsState by mutableStateOf(AppSettingsState())
        private set

    var nudgedUserCooldowns by mutableStateOf<Map<String, Long>>(emptyMap())
        private set

    private fun checkAuthStatus(isFreshLogin: Boolean = false) {
        val userId = authRepository.getCurrentUserId()
        if (userId != null) {
            viewModelScope.launch {
                val deviceId = com.taldenix.now.data.local.AppCache.getOrCreateDeviceId(context)
                // Only restored sessions are checked against the remote list. A revoked one signs
                // out before the device session is recorded or the session listener starts.
                if (!isFreshLogin) {
                    val isValid = authRepository.isSessionValid(userId, deviceId)
                    if (!isValid) {
                        android.util.Log.w("NowViewModel", "Session $deviceId for user $userId was revoked remotely. Signing out.")
                        signOut()
                        return@launch
                    }
                }
                authRepository.recordDeviceSession(userId, context)
                startSessionListener(userId, deviceId)
                
                // The user counts as logged in before the profile loads. If the profile comes back
                // null, the state keeps only userId with default profile fields.
                authState = authState.copy(isLoading = false, isLoggedIn = true, userId = userId)
                val profile = authRepository.getUserProfile(userId)
                if (profile == null) {
                    android.util.Log.e("NowViewModel", "Profile returned null for user $userId")
                    return@launch
                }
                
                // A bypassBan profile never carries ban data into the state. Ban end, missed
                // squads, ban reason and ban type are all cleared.
                val effectiveBan = if (profile.bypassBan) null else profile.globalBanEndTime?.toDate()?.time
                val effectiveMissed = if (profile.bypassBan) emptyList() else profile.missedSquads
                
                authState = authState.copy(
                    username = profile.username,
                    name = profile.name,
                    avatarUrl = profile.avatarUrl,
                    globalBanUntil = effectiveBan,
                    missedSquads = effectiveMissed,
                    isPremium = PremiumTier.fromInt(profile.premiumTier),
                    bypassBan = profile.bypassBan,
                    isCreator = profile.isCreator,
                    birthday = profile.birthday,
                    isIdentityVerified = profile.isIdentityVerified,
                    isAge18OrOlder = authRepository.isAge18OrOlder(profile.birthday ?: ""),
                    isModerator = profile.isModerator,
                    notificationsEnabled = profile.notificationsEnabled,
                    banReason = if (profile.bypassBan) null else profile.banReason,
                    banType = if (profile.bypassBan) null else profile.banType
                )
                // Moderation reports and audit logs are only loaded for moderators.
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
            // These run outside the coroutine, so they start before the session check finishes,
            // and they still start if that check signs the user out.
            loadUserSquads(userId)
            
            authRepository.refreshFcmToken(userId)
        } else {
            // With no current user, the state resets to logged out and the session listener is
            // stopped.
            authState = authState.copy(isLoading = false, isLoggedIn = false, userId = null)
            stopSessionListener()
        }
    }

    private var activeListeningUserId: String? = null
    private var activeListeningSquadIds: List<String>? = null
    private var notificationListenerRegistration: ListenerRegistration? = null

    private fun startNotificationListener(userId: String, squadIds: List<String>) {
        // Normalising makes order and duplicates irrelevant, so ["b","a","a"] and ["a","b"] reuse
        // the same listener instead of registering a new one.
        val normalizedSquadIds = squadIds.distinct().sorted()
        if (notificationListenerRegistration != null &&
            activeListeningUserId == userId &&
            activeListeningSquadIds == normalizedSquadIds
        ) {
            return
        }

        // The old listener is always removed before the ids are replaced. An empty squad list
        // leaves no new registration.
        notificationListenerRegistration?.remove()
        activeListeningUserId = userId
        activeListeningSquadIds = normalizedSquadIds
        
        if (normalizedSquadIds.isNotEmpty()) {
            android.util.Log.d("SquadNotification", "Initializing bridge for ${normalizedSquadIds.size} squads")
            notificationListenerRegistration = squadRepository.listenForNotificationRequests(userId, normalizedSquadIds) { squadId, senderId, type, title, data ->
                val currentPrefs = appSettingsState.notificationPreferences
                // Both the account-level and the in-app setting must allow notifications
                if (!authState.notificationsEnabled || !currentPrefs.enabled) {
                    android.util.Log.d("SquadNotification", "Skipping notification: user disabled notifications in settings")
                    return@listenForNotificationRequests
                }
                // The preferences read when the request arrived are passed along, so a settings
                // change during handling does not affect this notification.
                viewModelScope.launch {
                    handleSquadNotification(squadId, senderId, type, currentPrefs, data)
                }
            }
        }
    }

    fun sendNudge(targetUserId: String, squadId: String) {
        val senderId = authState.userId ?: return
        val now = System.currentTimeMillis()
        val lastNudge = nudgedUserCooldowns[targetUserId] ?: 0L
        // The cooldown is 300,000 ms (5 minutes) per target user, across all squads. A user with
        // no entry counts as 0, so their first nudge passes.
        if (now - lastNudge < 5 * 60_000L) return
        
        // The timestamp is stored before the send runs, so a failed send still blocks that user
        // for the full cooldown.
        nudgedUserCooldowns = nudgedUserCooldowns + (targetUserId to now)
        viewModelScope.launch {
            squadRepository.sendNudge(squadId, targetUserId, senderId)
        }
    }

    suspend fun loadAppSettings() {
        val cameraMode = AppSettingsPreferences.getCameraMode(context)
        val notificationPreferences = AppSettingsPreferences.getNotificationPreferences(context)
        appSettingsState = AppSettingsState(
            cameraMode = cameraMode,
            notificationPreferences = notificationPreferences,
        )
    }

    fun setCameraMode(mode: CameraMode) {
        // The UI sees the new mode at once, and it is persisted asynchronously afterwards.
        appSettingsState = appSettingsState.copy(cameraMode = mode)
        viewModelScope.launch {
            AppSettingsPreferences.setCameraMode(context, mode)
        }
    }

}
