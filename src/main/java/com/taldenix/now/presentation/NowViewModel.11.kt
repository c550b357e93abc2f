package com.taldenix.now.presentation

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.Squad
import com.taldenix.now.data.repository.SquadRepository
import kotlinx.coroutines.launch

class NowViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository = AuthRepository()
    private val squadRepository = SquadRepository()

    var authState by mutableStateOf(AuthState())
        private set

    var squadState by mutableStateOf(SquadState())
        private set

    var squadHomeState by mutableStateOf(SquadHomeState())
        private set

    init {
        // Check and auto-login on startup
        checkCurrentSessionAndAutoLogin()
    }

    fun resetSquadSwipeHint() {
        viewModelScope.launch {
            val context = getApplication<Application>().applicationContext
            context.squadSwipeHintSeenDataStore.edit { prefs ->
                prefs[SWIPE_HINT_SEEN_KEY] = false
            }
            _squadSwipeHintSeen.value = false
        }
    }

    fun transferSquadOwnership(newLeaderId: String, onSuccess: () -> Unit) {
        // Without a current squad this returns at once and onSuccess is never called.
        val currentSquad: Squad = squadState.currentSquad ?: return
        viewModelScope.launch {
            val result = squadRepository.transferSquadOwnership(currentSquad.id, newLeaderId)
            if (result.isSuccess) {
                // Updates the local leader first so the UI shows the new leader before the reloads
                // finish.
                squadState = squadState.copy(currentSquad = currentSquad.copy(leaderId = newLeaderId))
                loadSquadMembers()
                authState.userId?.let { loadUserSquads(it) }
                // Runs only when the transfer succeeds; a failed result calls nothing.
                onSuccess()
            }
        }
    }

    fun setSquadNsfwStatus(squadId: String, isNsfw: Boolean, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            val result = squadRepository.setSquadNsfwStatus(squadId, isNsfw)
            result.onSuccess {
                // Both the squad list and the current squad hold their own copies, so each is
                // patched to stay in step.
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

    fun saveUserBirthday(birthdayStr: String, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        // Without a signed-in user neither callback runs.
        val userId = authState.userId ?: return
        viewModelScope.launch {
            val result = authRepository.saveUserBirthday(userId, birthdayStr)
            result.onSuccess {
                // State keeps the trimmed birthday, while the repository gets the string as
                // passed.
                authState = authState.copy(birthday = birthdayStr.trim(), isAgeVerified = true)
                onSuccess()
            }.onFailure { error ->
                onError(error.message ?: "Must be 18 or older.")
            }
        }
    }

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
                // Identity verification also counts as age verification.
                authState = authState.copy(birthday = birthdayStr.trim(), isIdentityVerified = true, isAgeVerified = true)
                onSuccess()
            }.onFailure { error ->
                onError(error.message ?: "Identity verification failed.")
            }
        }
    }

    fun refreshSquad(onFinished: () -> Unit = {}) {
        val currentSquad = squadState.currentSquad ?: return
        // Both a current squad and a user are required; otherwise onFinished never runs.
        val userId = authState.userId ?: return
        
        viewModelScope.launch {
            squadHomeState = squadHomeState.copy(isLoading = true)
            loadUserSquads(userId)
            // Uses the squad captured before loadUserSquads, even if that reload changes the
            // current squad.
            val members = squadRepository.getSquadMembers(currentSquad.id, currentSquad.leaderId)
            squadHomeState = squadHomeState.copy(isLoading = false, members = members)
            onFinished()
        }
    }

    companion object {
        /**
         * The key and file names are persisted; renaming them drops stored values.
         */
        private val SWIPE_HINT_SEEN_KEY = androidx.datastore.preferences.core.booleanPreferencesKey("squad_swipe_hint_seen")
        /**
         * Declared once in the companion so only one DataStore exists for this file per process.
         */
        private val Context.squadSwipeHintSeenDataStore by androidx.datastore.preferences.preferencesDataStore(name = "now_preferences")
    }
}
