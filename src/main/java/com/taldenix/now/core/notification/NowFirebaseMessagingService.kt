/*
 * Handles Firebase Cloud Messaging events for the app. A new token is written to the signed-in
 * user's profile from a background coroutine. An incoming message is reduced to a title and a body
 * and shown as a high-priority notification that opens MainActivity. The companion's
 * showLocalNotification holds the channel and id logic and only needs a Context, so other code can
 * call it too.
 */
package com.taldenix.now.core.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.taldenix.now.MainActivity
import com.taldenix.now.R
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.refreshFcmToken
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NowFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val authRepository = AuthRepository()
        // Without a signed-in user there is no profile to store the token on; it is stored again
        // at the next sign-in through AuthRepository.refreshFcmToken.
        val userId = authRepository.getCurrentUserId() ?: return
        // A new IO scope is created for each token and kept nowhere, so destroying the service
        // does not cancel the write.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            refreshFcmToken(authRepository, userId, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The notification payload wins over the data payload, and a message with neither title
        // still shows "NOW".
        val title = message.notification?.title ?: message.data["title"] ?: "NOW"
        // The body falls back from the data key body to message and ends as an empty string, never
        // null.
        val body = message.notification?.body ?: message.data["body"] ?: message.data["message"] ?: ""
        Log.d("NowMessaging", "Message received: $title")
        showLocalNotification(applicationContext, title, body)
    }

    companion object {
        private const val CHANNEL_ID = "now_notifications"
        private const val CHANNEL_NAME = "NOW notifications"
        /**
         * The seed is the millisecond clock truncated to Int, so it may be negative, and ids
         * differ from those of an earlier process run.
         */
        private val nextId = AtomicInteger(System.currentTimeMillis().toInt())

        fun showLocalNotification(context: Context, title: String, message: String) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // Creating a channel whose id already exists does not add a second one, so the channel
            // is ensured on every call without extra bookkeeping.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            )

            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
            // PendingIntent, and the intent has no extras to overwrite. FLAG_IMMUTABLE is
            // mandatory for PendingIntents on Android 12 and later.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_now)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // A distinct id per notification, so a new one does not replace the previous (two in
            // the same millisecond included).
            manager.notify(nextId.incrementAndGet(), notification)
        }
    }
}
