/*
 * Turns an incoming squad notification into a local notification, gated by the user's notification
 * preferences. Account-level types (new_login, banned, moment_rated) are handled first and return
 * early, without fetching the sender's profile. Every other type needs the sender's profile from
 * authRepository and a squad name from squadState.userSquads before anything is shown. When the
 * profile cannot be resolved, only a warning is logged.
 */
package com.taldenix.now.presentation

import com.taldenix.now.core.notification.NowFirebaseMessagingService
import com.taldenix.now.data.local.NotificationPreferences
import com.google.firebase.FirebaseApp

internal suspend fun NowViewModel.handleSquadNotification(
    squadId: String,
    senderId: String,
    type: String,
    notifPrefs: NotificationPreferences,
    data: Map<String, Any?>
) {
    android.util.Log.d(
        "SquadNotification",
        "Bridge callback received: squad=$squadId, sender=$senderId, type=$type"
    )

    // The notification calls need an application context, which is taken from the default
    // FirebaseApp instance.
    val appContext = FirebaseApp.getInstance().applicationContext

    // Handle user-specific message types first.
    when (type) {
        "new_login" -> {
            if (!notifPrefs.securityAlerts) return
            val deviceName = data["deviceName"] as? String ?: "A new device"
            val location = data["location"] as? String
            // A null or blank location switches to the vaguer wording; for example, no deviceName
            // and location "Berlin" gives "A new device logged into your account near Berlin."
            val message = if (location.isNullOrBlank()) {
                "$deviceName recently logged into your account."
            } else {
                "$deviceName logged into your account near $location."
            }
            NowFirebaseMessagingService.showLocalNotification(
                appContext,
                "New Login Detected",
                message
            )
            return
        }
        "banned" -> {
            if (!notifPrefs.securityAlerts) return
            NowFirebaseMessagingService.showLocalNotification(
                appContext,
                "Account Restricted",
                "You missed today's moment window and have been temporarily restricted."
            )
            return
        }
        "moment_rated" -> {
            if (!notifPrefs.ratings) return
            // Looks up the name in the already loaded squad list, so a squad not loaded yet shows
            // as "your squad".
            val squadName = squadState.userSquads.find { it.id == squadId }?.name ?: "your squad"
            // Accepts any numeric type and truncates it, so 7.8 becomes 7; a missing or
            // non-numeric score shows as 10.
            val score = (data["score"] as? Number)?.toInt() ?: 10
            NowFirebaseMessagingService.showLocalNotification(
                appContext,
                "Moment Rated",
                "Someone rated your moment $score/10 in $squadName."
            )
            return
        }
    }

    // Fetch sender profile
    val senderProfile = authRepository.getUserProfile(senderId)
    // The fallback here is "Squad", unlike "your squad" in the rating message.
    val squadName = squadState.userSquads.find { it.id == squadId }?.name ?: "Squad"

    // A missing profile suppresses every sender-based notification, whatever the preferences say.
    if (senderProfile != null) {
        when (type) {
            "nudge" -> {
                if (!notifPrefs.nudges) return
                NowFirebaseMessagingService.showLocalNotification(
                    appContext,
                    "Squad Nudge",
                    "${senderProfile.username} nudged you to post your moment in $squadName."
                )
            }
            "screenshot_warning" -> {
                if (!notifPrefs.screenshotAlerts) return
                NowFirebaseMessagingService.showLocalNotification(
                    appContext,
                    "Screenshot Alert",
                    "${senderProfile.username} tried to screenshot your moment in $squadName."
                )
            }
            "member_joined" -> {
                if (!notifPrefs.memberActivity) return
                NowFirebaseMessagingService.showLocalNotification(
                    appContext,
                    "New Member in $squadName",
                    "${senderProfile.username} just joined the squad."
                )
            }
            else -> {
                // Any unrecognised type, including an empty one, is treated as a new moment and
                // gated by the moments preference.
                if (!notifPrefs.moments) return
                NowFirebaseMessagingService.showLocalNotification(
                    appContext,
                    "New Moment in $squadName",
                    "${senderProfile.username} just posted a moment."
                )
            }
        }
    } else {
        android.util.Log.w("SquadNotification", "Could not resolve sender profile for $senderId")
    }
}
