package com.taldenix.now.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.SquadRepository
import kotlinx.coroutines.launch

class NowViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    private val authRepository = AuthRepository()
    private val squadRepository = SquadRepository()

    /**
     * Delete a specific session
     */
    fun deleteSession(sessionId: String, onSuccess: () -> Unit) {
        // With no signed-in user this returns silently and onSuccess never runs. On a failed
        // delete the list is left unchanged.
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
        val userId = authState.userId ?: return
        viewModelScope.launch {
            // Gets the stored device id, creating one if none exists yet.
            val deviceId = AppCache.getOrCreateDeviceId(context)
            authRepository.deleteAllOtherSessions(userId, deviceId).onSuccess {
                // Pruned locally to the sessions flagged current rather than refetched, so the
                // list matches what the server kept.
                userSessions = userSessions.filter { it.isCurrent }
                onSuccess()
            }
        }
    }

    /**
     * Update the name of the current squad
     */
    fun updateSquadName(newName: String, onSuccess: () -> Unit = {}) {
        // Without a current squad nothing is sent and onSuccess is not called.
        val squadId = squadState.currentSquad?.id ?: return
        viewModelScope.launch {
            squadRepository.updateSquadName(squadId, newName).onSuccess {
                // Both the current squad and its entry in userSquads get the new name, so the two
                // stay consistent without a reload.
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
        val squadId = squadState.currentSquad?.id ?: return
        viewModelScope.launch {
            squadRepository.kickMember(squadId, targetUserId).onSuccess {
                // Members are reloaded rather than removed locally, before the caller's callback
                // runs.
                loadSquadMembers()
                onSuccess()
            }
        }
    }

    /**
     * Unban a member from the current squad
     */
    fun unbanSquadMember(targetUserId: String, onSuccess: () -> Unit = {}) {
        val squadId = squadState.currentSquad?.id ?: return
        viewModelScope.launch {
            squadRepository.unbanMember(squadId, targetUserId).onSuccess {
                loadSquadMembers()
                onSuccess()
            }
        }
    }
}
