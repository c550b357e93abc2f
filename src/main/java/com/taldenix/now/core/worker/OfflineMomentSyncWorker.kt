/*
 * Uploads photo moments that were queued while offline, once the device has a network connection.
 * schedule enqueues one uniquely named WorkManager request that waits for connectivity. When it
 * runs, doWork reads the queue from OfflineMomentManager and posts each photo through
 * SquadRepository. It removes entries that uploaded or whose local file has disappeared. Any
 * failed post leaves that entry queued and makes the whole run ask WorkManager to retry.
 */
package com.taldenix.now.core.worker

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.taldenix.now.data.local.OfflineMomentManager
import com.taldenix.now.data.repository.SquadRepository
import java.io.File

class OfflineMomentSyncWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val WORK_NAME = "OfflineMomentSyncWork"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val syncRequest = OneTimeWorkRequestBuilder<OfflineMomentSyncWorker>()
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                syncRequest
            )
        }
    }

    override suspend fun doWork(): Result {
        val queued = OfflineMomentManager.getQueuedMoments(context)
        if (queued.isEmpty()) {
            return Result.success()
        }

        val squadRepository = SquadRepository()
        var allSuccess = true

        for (moment in queued) {
            val file = File(moment.photoFilePath)
            // A moment whose photo file is gone can never upload, so dropping it keeps it from
            // forcing retries forever.
            if (!file.exists()) {
                // If file missing locally, remove from queue
                OfflineMomentManager.removeQueuedMoment(context, moment.id)
                continue
            }

            val result = squadRepository.postPhoto(
                squadId = moment.squadId,
                userId = moment.userId,
                file = file,
                caption = moment.caption
            )

            if (result.isSuccess) {
                // Remove the synced moment from the queue
                OfflineMomentManager.removeQueuedMoment(context, moment.id)
                Log.d("OfflineSync", "Successfully synced offline moment ${moment.id} to squad ${moment.squadId}")
            } else {
                Log.e("OfflineSync", "Failed to sync offline moment ${moment.id}: ${result.exceptionOrNull()?.message}")
                // The failed entry stays in the queue, and the loop still tries the remaining
                // moments.
                allSuccess = false
            }
        }

        // For example, with three queued moments where one post fails, two are removed and retry
        // is returned, so the next run sees only the failed one.
        return if (allSuccess) Result.success() else Result.retry()
    }
}
