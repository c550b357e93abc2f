package com.taldenix.now.presentation

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.local.AppSettingsPreferences
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.SquadRepository
import kotlinx.coroutines.launch

class NowViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "NowViewModel"
    }

    private val authRepository = AuthRepository()
    private val squadRepository = SquadRepository()

    private val context: Context
        get() = getApplication<Application>()

    fun toggleNotifications(enabled: Boolean) {
        val userId = authState.userId ?: return
        val updatedPreferences = appSettingsState.notificationPreferences.copy(enabled = enabled)

        // The UI state changes before anything is stored, so the switch reflects the new value at
        // once.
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
            // The local preference is written first, then the account flag is updated remotely.
            AppSettingsPreferences.setNotificationPreferences(context, updatedPreferences)
            authRepository.updateNotificationsEnabled(userId, enabled)
        }
    }

    fun markMomentAsSeen(momentId: String) {
        val userId = authState.userId ?: return
        val squadId = squadState.currentSquad?.id ?: return

        // The author is not passed in, so every member's moments are scanned for the id.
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

    fun rateMoment(momentId: String, authorId: String, score: Int) {
        val userId = authState.userId ?: return
        val squadId = squadState.currentSquad?.id ?: return

        squadHomeState = squadHomeState.copy(
            members = squadHomeState.members.map { member ->
                if (member.userId == authorId) {
                    member.copy(
                        moments = member.moments.map { moment ->
                            if (moment.id == momentId) {
                                // The caller's earlier score is overwritten, not added, and the
                                // average is recomputed over every rater. For example, ratings
                                // {a=4, b=2} with a rating again at 5 become {a=5, b=2}, giving
                                // 3.5.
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

    fun loadUserSessions() {
        val userId = authState.userId ?: return
        viewModelScope.launch {
            loadingSessions = true
            try {
                // The current device is recorded before the list is fetched, so the list can
                // include this device.
                authRepository.recordDeviceSession(userId, context)
                val currentDeviceId = AppCache.getOrCreateDeviceId(context)
                userSessions = authRepository.getUserSessions(userId, currentDeviceId)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading user sessions", e)
            } finally {
                // The flag is cleared even when loading throws.
                loadingSessions = false
            }
        }
    }
}
