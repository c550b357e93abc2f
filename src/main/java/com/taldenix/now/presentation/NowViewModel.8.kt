package com.taldenix.now.presentation

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.core.util.NetworkUtils
import com.taldenix.now.core.worker.OfflineMomentSyncWorker
import com.taldenix.now.data.local.OfflineMomentManager
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.SquadRepository
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NowViewModel(application: Application) : AndroidViewModel(application) {
    
    private val authRepository = AuthRepository()
    private val squadRepository = SquadRepository()
    private val context = application.applicationContext
    
    fun postPhoto(photoFile: File, caption: String?, onSuccess: () -> Unit) {
        // Without a signed-in user, a current squad or a squad id, this returns silently: no state
        // change and no callback.
        val userId = authState.userId ?: return
        val squad = squadState.currentSquad ?: return
        val squadId = squad.id ?: return

        viewModelScope.launch {
            squadHomeState = squadHomeState.copy(isPosting = true)

            // Offline = queue immediately, zero network calls
            if (!NetworkUtils.isInternetAvailable(context)) {
                // Queueing without a network check means an offline post never waits on a timeout;
                // the scheduled worker uploads it later.
                OfflineMomentManager.enqueueMoment(context, squadId, userId, photoFile, caption)
                setHasOfflineQueuedMoments(true)
                OfflineMomentSyncWorker.schedule(context)
                // lastPostedAt is set even for a queued moment, so it records when the user
                // posted, not when the upload landed.
                squadHomeState = squadHomeState.copy(isPosting = false, lastPostedAt = System.currentTimeMillis())
                onSuccess()
                return@launch
            }

            // Online = try upload, fall back to queue on any error
            val result = squadRepository.postPhoto(squadId, userId, photoFile, caption)
            result.onSuccess {
                squadHomeState = squadHomeState.copy(isPosting = false, lastPostedAt = System.currentTimeMillis())
                // The caller's onSuccess runs only after this 500 ms pause and the member reload.
                delay(500L)
                loadSquadMembers()
                onSuccess()
            }.onFailure {
                // A failed upload is queued like an offline post, so the caller's onSuccess runs
                // on every path that gets past the guards.
                OfflineMomentManager.enqueueMoment(context, squadId, userId, photoFile, caption)
                setHasOfflineQueuedMoments(true)
                OfflineMomentSyncWorker.schedule(context)
                squadHomeState = squadHomeState.copy(isPosting = false, lastPostedAt = System.currentTimeMillis())
                onSuccess()
            }
        }
    }
    
    fun leaveSquad(onSuccess: () -> Unit) {
        val userId = authState.userId ?: return
        val squad = squadState.currentSquad ?: return
        val squadId = squad.id ?: return
        
        viewModelScope.launch {
            val result = squadRepository.leaveSquad(userId, squadId)
            result.onSuccess {
                loadUserSquads(userId)
                // Home state is reset only when the repository succeeds; a failure leaves it and
                // reports through squadState.
                squadHomeState = SquadHomeState()
                onSuccess()
            }.onFailure { error ->
                squadState = squadState.copy(errorMessage = error.message)
            }
        }
    }

    fun deleteSquad(onSuccess: () -> Unit) {
        val userId = authState.userId ?: return
        val squad = squadState.currentSquad ?: return
        val squadId = squad.id ?: return
        
        viewModelScope.launch {
            val result = squadRepository.leaveSquad(userId, squadId)
            result.onSuccess {
                loadUserSquads(userId)
                squadHomeState = SquadHomeState()
                onSuccess()
            }.onFailure { error ->
                squadState = squadState.copy(errorMessage = error.message)
            }
        }
    }
    
    fun updateUserProfile(username: String, name: String, onSuccess: () -> Unit) {
        val userId = authState.userId ?: return
        
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, errorMessage = null)
            val result = authRepository.updateUserProfile(userId, username, name)
            result.onSuccess {
                authState = authState.copy(isLoading = false, username = username, name = name)
                // Launched as its own coroutine, so the member reload and onSuccess do not wait
                // for this sync.
                viewModelScope.launch { syncUserProfile(this@NowViewModel, username, name) }
                loadSquadMembers()
                onSuccess()
            }.onFailure { error ->
                authState = authState.copy(isLoading = false, errorMessage = error.message)
            }
        }
    }

    fun updateAvatar(uri: Uri) {
        val userId = authState.userId ?: return
        
        viewModelScope.launch {
            authState = authState.copy(isLoading = true, errorMessage = null)
            val result = authRepository.updateAvatar(userId, uri, context)
            result.onSuccess { newUrl ->
                authState = authState.copy(isLoading = false, avatarUrl = newUrl)
                // Runs in its own coroutine; loadSquadMembers does not wait for the avatar
                // refresh.
                viewModelScope.launch { refreshAvatar(this@NowViewModel, newUrl) }
                loadSquadMembers()
            }.onFailure { error ->
                authState = authState.copy(isLoading = false, errorMessage = error.message)
            }
        }
    }
}
