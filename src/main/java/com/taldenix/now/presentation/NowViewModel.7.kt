package com.taldenix.now.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.SquadRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NowViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository()
    private val squadRepository = SquadRepository()

    /**
     * Job der Hintergrund-Coroutine, die den Ban-Status des Users pollt und aufhört,
     * sobald der Ban abgelaufen ist oder keine verpassten Squads mehr offen sind
     */
    private var banRefreshJob: Job? = null

    /**
     * Cancels any running poll first, so repeated calls never leave two loops updating authState
     * at the same time.
     */
    private fun startBanRefreshPolling() {
        banRefreshJob?.cancel()
        banRefreshJob = viewModelScope.launch {
            while (true) {
                // The wait comes before the check, so the first profile fetch happens 15 seconds
                // after polling starts.
                delay(15_000L)  // alle 15 Sekunden prüfen

                // Polling ends as soon as no user is signed in.
                val userId = authState.userId ?: break
                val profile = authRepository.getUserProfile(userId)

                // A null profile leaves the state unchanged and the loop keeps polling.
                if (profile != null) {
                    // bypassBan: Ban wie nicht vorhanden behandeln
                    val bypassBan = profile.bypassBan
                    // With bypassBan the ban end time, missed squads, reason and type are all
                    // cleared, so the stop condition below holds on this pass.
                    val banEndTime = if (bypassBan) null
                                     else profile.globalBanEndTime?.toDate()?.time
                    val missedSquads = if (bypassBan) emptyList() else profile.missedSquads
                    authState = authState.copy(
                        globalBanEndTime = banEndTime,
                        pendingExcuse    = missedSquads,
                        bypassBan        = bypassBan,
                        banReason        = if (bypassBan) null else profile.banReason,
                        banType          = if (bypassBan) null else profile.banType
                    )

                    // Wenn Ban abgelaufen / gebypasst oder keine verpassten Squads → Squads laden und Polling stoppen
                    if (bypassBan || banEndTime == null || banEndTime <= System.currentTimeMillis() || missedSquads.isEmpty()) {
                        // Squads are loaded once the ban no longer blocks, and the loop then stops
                        // until polling is started again.
                        loadUserSquads(userId)
                        break
                    }
                }
            }
        }
    }

    /** Gibt eine Stimme zur Ausrede eines Squad-Mitglieds ab. */
    fun voteOnExcuse(squadId: String, targetUserId: String, accept: Boolean) {
        val voterId = authState.userId ?: return
        // Optimistic update: Abstimmung sofort im UI spiegeln
        squadHomeState = squadHomeState.copy(
            members = squadHomeState.members.map { m ->
                if (m.userId == targetUserId) m.copy(
                    excuseVotes = m.excuseVotes + (voterId to accept)
                ) else m
            }
        )
        viewModelScope.launch {
            // On success the members are reloaded, replacing the optimistic entry with the stored
            // state.
            squadRepository.voteOnExcuse(squadId, targetUserId, voterId, accept).fold(
                onSuccess = {
                    // Nach DB-Update Mitglieder neu laden um konsistenten Zustand zu haben
                    loadSquadMembers()
                },
                onFailure = { e ->
                    squadHomeState = squadHomeState.copy(errorMessage = e.message)
                }
            )
        }
    }

    fun setMemberNickname(squadId: String, targetUserId: String, nickname: String) {
        viewModelScope.launch {
            squadRepository.setMemberNickname(squadId, targetUserId, nickname).fold(
                onSuccess  = { loadSquadMembers() },
                onFailure  = { squadHomeState = squadHomeState.copy(errorMessage = it.message) }
            )
        }
    }

    fun setMemberRequiredMoments(squadId: String, targetUserId: String, requiredMoments: Int) {
        viewModelScope.launch {
            squadRepository.setMemberRequiredMoments(squadId, targetUserId, requiredMoments).fold(
                onSuccess  = { loadSquadMembers() },
                onFailure  = { squadHomeState = squadHomeState.copy(errorMessage = it.message) }
            )
        }
    }

    fun clearError() {
        authState = authState.copy(errorMessage = null)
        squadState = squadState.copy(errorMessage = null)
    }

    // ========================================
    // SQUAD MEMBERS LADEN
    // ========================================

    fun loadSquadMembers() {
        val currentSquad = squadState.currentSquad ?: return
        val leaderId = currentSquad.leaderId
        viewModelScope.launch {
            // The loading flag is set only while the list is still empty, so later reloads keep
            // the current members on screen.
            val isFirstLoad = squadHomeState.members.isEmpty()
            if (isFirstLoad) squadHomeState = squadHomeState.copy(isLoading = true, errorMessage = null)
            val members = squadRepository.getSquadMembers(currentSquad.id, leaderId)
            squadHomeState = squadHomeState.copy(isLoading = false, members = members)
        }
    }
}
