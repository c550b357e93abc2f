package com.taldenix.now.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.taldenix.now.data.repository.SquadRepository
import com.taldenix.now.domain.model.ModerationAction
import com.taldenix.now.domain.model.ModerationReport
import kotlinx.coroutines.launch

class NowViewModel(application: Application) : AndroidViewModel(application) {

    private val squadRepository = SquadRepository()

    fun reportScreenshotAttempt(squadId: String, momentOwnerId: String, momentId: String) {
        val reporterId = authState.userId ?: return
        // A user's own moment never produces a screenshot report.
        if (reporterId == momentOwnerId) return
        viewModelScope.launch {
            squadRepository.reportScreenshotAttempt(squadId, momentOwnerId, momentId, reporterId)
        }
    }

    fun reportUser(squadId: String, reportedUserId: String, reason: String, details: String = "", onResult: ((Boolean) -> Unit)? = null) {
        val reporterId = authState.userId ?: return
        // When signed out or reporting yourself this returns early, and onResult is never invoked,
        // so callers get no answer in those cases.
        if (reporterId == reportedUserId) return
        viewModelScope.launch {
            val result = squadRepository.reportUser(squadId, reportedUserId, reporterId, reason, details)
            onResult?.invoke(result.isSuccess)
        }
    }

    fun loadModerationReports() {
        viewModelScope.launch {
            loadingModeration = true
            squadRepository.getModerationReports().onSuccess {
                moderationReports = it
            }
            // Reset whether or not the fetch succeeded; on failure the previous moderationReports
            // are kept.
            loadingModeration = false
        }
    }

    fun loadModerationAuditLogs() {
        viewModelScope.launch {
            loadingAuditLogs = true
            squadRepository.getModerationAuditLogs().onSuccess {
                moderationAuditLogs = it
            }
            loadingAuditLogs = false
        }
    }

    fun applyModeratorAction(report: ModerationReport, action: ModerationAction, onComplete: (() -> Unit)? = null) {
        val moderatorId = authState.userId ?: return
        val moderatorUsername = authState.username ?: "Moderator"
        viewModelScope.launch {
            val result = squadRepository.applyModeratorAction(report, action, moderatorId, moderatorUsername)
            if (result.isSuccess) {
                // Only the handled report is dropped locally, with no reload of the report list;
                // on failure the report stays and onComplete is not called.
                moderationReports = moderationReports.filterNot { it.reportId == report.reportId }
                loadModerationAuditLogs()
                onComplete?.invoke()
            }
        }
    }

    fun submitExcuse(squadId: String, text: String, onSuccess: () -> Unit) {
        val userId = authState.userId ?: return
        viewModelScope.launch {
            val result = squadRepository.submitExcuse(squadId, userId, text)
            result.onSuccess {
                // Only a successful submission marks the squad as excused; failure leaves state
                // unchanged and skips onSuccess.
                submittedExcuses = submittedExcuses + squadId
                loadUserSquads(userId)
                startBanRefreshPolling()
                onSuccess()
            }
        }
    }
}
