/*
 * Keeps a queue of photo moments waiting to be posted, stored on the device so it survives app
 * restarts. Enqueueing copies the photo into a private folder under the app's files directory and
 * appends a record to a JSON array held in SharedPreferences. Reading parses that array back, and
 * removal deletes the copied photo and rewrites the array. Each public method is synchronized on
 * the singleton, so read-modify-write cycles on the queue do not interleave within one process.
 */
package com.taldenix.now.data.local

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

object OfflineMomentManager {
    private const val PREFS_NAME = "offline_moments_prefs"
    private const val KEY_QUEUE = "queued_moments_json"
    private const val DIR_NAME = "offline_moments"

    /**
     * Creates the folder on demand, so callers never need to set it up before enqueueing.
     */
    private fun getOfflineDir(context: Context): File {
        val dir = File(context.filesDir, DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    @Synchronized
    fun enqueueMoment(
        context: Context,
        squadId: String,
        userId: String,
        photoFile: File,
        caption: String?
    ): QueuedMoment? {
        return try {
            val id = UUID.randomUUID().toString()
            val offlineDir = getOfflineDir(context)
            // A random UUID names the copy, so queueing the same source photo twice yields two
            // independent files and records.
            val destFile = File(offlineDir, "offline_${id}.jpg")
            // The queued record points only at this copy, never at photoFile.
            photoFile.copyTo(destFile, overwrite = true)

            val queuedMoment = QueuedMoment(
                id = id,
                squadId = squadId,
                userId = userId,
                photoFilePath = destFile.absolutePath,
                caption = caption,
                timestamp = System.currentTimeMillis()
            )

            // Appending keeps entries in enqueue order, and the whole list is rewritten on each
            // change.
            val currentQueue = getQueuedMoments(context).toMutableList()
            currentQueue.add(queuedMoment)
            saveQueuedMoments(context, currentQueue)
            queuedMoment
        } catch (e: Exception) {
            Log.e("OfflineMomentManager", "Failed to enqueue moment", e)
            null
        }
    }

    @Synchronized
    fun getQueuedMoments(context: Context): List<QueuedMoment> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key means nothing has been queued yet.
        val jsonString = prefs.getString(KEY_QUEUE, null) ?: return emptyList()
        return try {
            val array = JSONArray(jsonString)
            val list = mutableListOf<QueuedMoment>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // A caption that is either absent or JSON null maps back to null.
                list.add(
                    QueuedMoment(
                        id = obj.getString("id"),
                        squadId = obj.getString("squadId"),
                        userId = obj.getString("userId"),
                        photoFilePath = obj.getString("photoFilePath"),
                        caption = if (obj.has("caption") && !obj.isNull("caption")) obj.getString("caption") else null,
                        timestamp = obj.getLong("timestamp")
                    )
                )
            }
            list
        } catch (e: Exception) {
            Log.e("OfflineMomentManager", "Error parsing queued moments", e)
            emptyList()
        }
    }

    @Synchronized
    fun removeQueuedMoment(context: Context, id: String) {
        val currentQueue = getQueuedMoments(context).toMutableList()
        // An unknown id is ignored, leaving both the queue and the files untouched.
        val momentToRemove = currentQueue.find { it.id == id }
        if (momentToRemove != null) {
            // The photo is deleted before the record, and a failed delete is swallowed, so the
            // record is still removed.
            try {
                val file = File(momentToRemove.photoFilePath)
                if (file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                // Ignore cleanup failures
            }
            currentQueue.remove(momentToRemove)
            saveQueuedMoments(context, currentQueue)
        }
    }

    @Synchronized
    fun hasQueuedMoments(context: Context): Boolean {
        return getQueuedMoments(context).isNotEmpty()
    }

    /**
     * Not synchronized itself; it is only called from the synchronized enqueue and remove methods.
     */
    private fun saveQueuedMoments(context: Context, queue: List<QueuedMoment>) {
        val array = JSONArray()
        for (moment in queue) {
            val obj = JSONObject().apply {
                put("id", moment.id)
                put("squadId", moment.squadId)
                put("userId", moment.userId)
                put("photoFilePath", moment.photoFilePath)
                // JSONObject.NULL is stored because putting a Kotlin null would drop the key
                // instead.
                put("caption", moment.caption ?: JSONObject.NULL)
                put("timestamp", moment.timestamp)
            }
            array.put(obj)
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously, but the in-memory value updates at once, so a
        // following getQueuedMoments sees the new list.
        prefs.edit().putString(KEY_QUEUE, array.toString()).apply()
    }
}
