/*
 * Wraps Firebase Auth and Firestore to manage accounts: sign-up and sign-in, reading and editing
 * the users/{uid} document, device sessions, age and identity checks, and account deletion. Every
 * method works through the shared auth and firestore instances from FirebaseConfig. The
 * users/{uid} document sits at the center, with sessions and verification subcollections beneath
 * it. A login normally runs signIn, then checkProfileForLogin, then createUserProfile if needed,
 * then recordDeviceSession, whose session document is later watched by listenToDeviceSession and
 * removed by deleteSession. Failures mostly become Result.failure with a readable message, or
 * null, false or an empty list.
 */
package com.taldenix.now.data.repository

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import com.taldenix.now.core.DeviceUtils
import com.taldenix.now.core.network.FirebaseConfig
import com.taldenix.now.core.util.MediaCompressor
import com.taldenix.now.data.local.AppCache
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Holds no mutable state of its own, so every instance sees the same signed-in user and the same
 * database.
 */
class AuthRepository {
    /**
     * This is the source of currentUser for getCurrentUserId, isLoggedIn, deleteCurrentUser and
     * deleteAccount.
     */
    private val auth = FirebaseConfig.auth
    private val firestore = FirebaseConfig.firestore

    /**
     * The username check runs before the auth account is created, so a taken name fails without
     * creating any account. The profile is then stored under the new uid.
     */
    suspend fun signUp(email: String, password: String, username: String): Result<String> {
        return try {
            val existing = firestore.collection("users")
                .whereEqualTo("username", username)
                .limit(1)
                .get()
                .await()

            // Firestore equality is exact, so "Bob" and "bob" count as different usernames here.
            if (!existing.isEmpty) {
                return Result.failure(Exception("Username already taken"))
            }

            // Creating the account also signs the new user in, so getCurrentUserId returns this
            // uid afterwards.
            val authResult = auth.createUserWithEmailAndPassword(email, password).await()
            // A missing user on an otherwise successful result is reported as a plain failure.
            val userId = authResult.user?.uid ?: return Result.failure(Exception("Sign up failed"))

            // Unlike createUserProfile, this document stores no email, name, phone,
            // notificationsEnabled or timezone. getUserProfile fills those gaps with null, or with
            // true for notificationsEnabled.
            val userProfile = hashMapOf(
                "username" to username,
                "avatarUrl" to null,
                "isAlive" to true,
                "streakCount" to 0,
                "createdAt" to Timestamp.now()
            )
            firestore.collection("users").document(userId).set(userProfile).await()
            Result.success(userId)
        } catch (e: FirebaseAuthException) {
            // This catch must stay above the generic one, because FirebaseAuthException is itself
            // an Exception. Firestore errors fall through to the second catch and get the "Sign up
            // failed:" prefix.
            Result.failure(parseAuthError(e))
        } catch (e: Exception) {
            Result.failure(Exception("Sign up failed: ${e.message}"))
        }
    }

    /**
     * Any query error returns false, so an offline check reports the name as taken rather than
     * free.
     */
    suspend fun isUsernameAvailable(username: String): Boolean {
        return try {
            val existing = firestore.collection("users")
                .whereEqualTo("username", username)
                .limit(1)
                .get()
                .await()
            existing.isEmpty
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only documents that carry an "email" field can match. createUserProfile writes one and
     * signUp does not.
     */
    suspend fun isEmailAvailable(email: String): Boolean {
        return try {
            val existing = firestore.collection("users")
                .whereEqualTo("email", email)
                .limit(1)
                .get()
                .await()
            existing.isEmpty
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Auth errors are mapped through parseAuthError. A null user yields a generic failure.
     */
    suspend fun signIn(email: String, password: String): Result<String> {
        return try {
            val result = auth.signInWithEmailAndPassword(email, password).await()
            result.user?.uid?.let { Result.success(it) }
                ?: Result.failure(Exception("Sign in failed"))
        } catch (e: FirebaseAuthException) {
            Result.failure(parseAuthError(e))
        } catch (e: Exception) {
            Result.failure(Exception("Sign in failed: ${e.message}"))
        }
    }

    /**
     * Only the local auth state is cleared. The device's document in the sessions subcollection is
     * left in place.
     */
    fun signOut() {
        auth.signOut()
    }

    fun getCurrentUserId(): String? = auth.currentUser?.uid

    fun isLoggedIn(): Boolean = auth.currentUser != null

    /**
     * Returns null both when the document is missing and when anything throws, so callers cannot
     * tell the two apart.
     */
    suspend fun getUserProfile(userId: String): UserProfile? {
        return try {
            Log.d("AuthRepository", "Fetching profile for user: $userId")
            val doc = firestore.collection("users").document(userId).get().await()
            Log.d("AuthRepository", "Profile doc exists: ${doc.exists()}")
            if (!doc.exists()) return null
            // The six key spellings are tried in order, and the first that holds a Boolean wins
            // even when it is false. For example, bypass_ban=false stops the chain before
            // bypassBan=true is ever read.
            val isBypassBan = doc.getBoolean("bypass_ban") ?: doc.getBoolean("bypassBan") ?: doc.getBoolean("is_bypass_ban") ?: doc.getBoolean("isBypassBan") ?: doc.getBoolean("bypass_bans") ?: doc.getBoolean("bypassBans") ?: false
            // A missing end time becomes 0L, which can never pass the threshold below.
            val banEndMillis = doc.getTimestamp("globalBanEndTime")?.toDate()?.time ?: 0L
            // Any non-null banType counts as active. Otherwise the end must lie more than 2 days
            // (172,800,000 ms) ahead, so a ban ending in one day with no banType gives false and
            // skips the report lookup.
            val hasActiveBan = doc.getString("banType") != null ||
                banEndMillis > System.currentTimeMillis() + 2L * 24 * 60 * 60 * 1000

            // The reason keys are tried in order: banReason, then ban_reason, then reason.
            var reason = doc.getString("banReason") ?: doc.getString("ban_reason") ?: doc.getString("reason")
            // Fall back to the most recent resolved ban report for the reason
            if (reason.isNullOrBlank() && hasActiveBan) {
                try {
                    // Only reports in the two banned states are fetched. Sorting happens on the
                    // client, newest first, with reports lacking a timestamp placed last; category
                    // is preferred over reason. Any error leaves reason null.
                    val reports = firestore.collection("reports")
                        .whereEqualTo("reportedUserId", userId)
                        .whereIn("status", listOf("RESOLVED_7D_BANNED", "RESOLVED_PERMA_BANNED"))
                        .get()
                        .await()
                    reason = reports.documents
                        .sortedByDescending { it.getTimestamp("timestamp") }
                        .firstOrNull()
                        ?.let { report ->
                            report.getString("category") ?: report.getString("reason")
                        }
                } catch (e: Exception) {}
            }

            // Every field gets a fallback, so a sparse document still yields a complete profile. A
            // missedSquads value that is not a list becomes empty, and the premium_tier key
            // matches what updatePremiumTier writes.
            UserProfile(
                id = doc.id,
                username = doc.getString("username") ?: "",
                name = doc.getString("name"),
                phone = doc.getString("phone"),
                email = doc.getString("email"),
                avatarUrl = doc.getString("avatarUrl"),
                isAlive = doc.getBoolean("isAlive") ?: true,
                streakCount = doc.getLong("streakCount")?.toInt() ?: 0,
                fcmToken = doc.getString("fcmToken"),
                notificationsEnabled = doc.getBoolean("notificationsEnabled") ?: true,
                globalBanEndTime = doc.getTimestamp("globalBanEndTime"),
                missedSquads = doc.get("missedSquads") as? List<String> ?: emptyList(),
                premiumTier = doc.getLong("premium_tier")?.toInt() ?: 0,
                bypassBan = isBypassBan,
                isCreator = doc.getBoolean("is_creator") ?: doc.getBoolean("isCreator") ?: false,
                birthday = doc.getString("birthday"),
                isIdentityVerified = doc.getBoolean("is_identity_verified") ?: doc.getBoolean("isIdentityVerified") ?: false,
                isModerator = doc.getBoolean("is_moderator") ?: doc.getBoolean("isModerator") ?: false,
                banReason = reason,
                banType = doc.getString("banType")
            )
        } catch (e: Exception) {
            // Logged and turned into null, the same outcome as a missing document.
            Log.e("AuthRepository", "Error getting user profile", e)
            null
        }
    }

    /**
     * Used when the auth account already exists and only the Firestore profile is needed. It
     * stores the full field set, including the device time zone ID such as "America/New_York".
     */
    suspend fun createUserProfile(
        userId: String,
        username: String,
        name: String,
        phone: String,
        email: String
    ): Result<String> {
        return try {
            // Check username uniqueness
            val existing = firestore.collection("users")
                .whereEqualTo("username", username)
                .limit(1)
                .get()
                .await()

            // This rejects the name even when the matching document is this user's own.
            // updateUserProfile is the method that excludes self.
            if (!existing.isEmpty) {
                return Result.failure(Exception("Username already taken"))
            }

            val userProfile = hashMapOf(
                "username" to username,
                "name" to name,
                "phone" to phone,
                "email" to email,
                "avatarUrl" to null,
                "isAlive" to true,
                "streakCount" to 0,
                "notificationsEnabled" to true,
                "timezone" to TimeZone.getDefault().id,
                "createdAt" to Timestamp.now()
            )

            // set without merge replaces whatever document already exists under this id, including
            // a partial one.
            firestore.collection("users").document(userId).set(userProfile).await()
            Result.success(userId)
        } catch (e: Exception) {
            Result.failure(Exception("Failed to create profile: ${e.message}"))
        }
    }

    suspend fun updateUserProfile(
        userId: String,
        username: String,
        name: String
    ): Result<Unit> {
        return try {
            // Check username uniqueness against other users
            val existing = firestore.collection("users").whereEqualTo("username", username).get().await()
            // Keeping the current username passes, because the only match is the caller's own
            // document.
            if (existing.documents.any { it.id != userId }) {
                return Result.failure(Exception("Username already taken"))
            }

            val updates = mapOf(
                "username" to username,
                "name" to name
            )
            // update fails when the document does not exist, which lands in the catch with the
            // "Failed to update profile" message.
            firestore.collection("users").document(userId).update(updates).await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception("Failed to update profile: ${e.message}"))
        }
    }

    suspend fun updateAvatar(userId: String, imageUri: Uri, context: Context): Result<String> {
        return try {
            // A null result from the compressor becomes a failure before any write happens.
            val base64 = MediaCompressor.compressUriToBase64(context, imageUri, 400, 75)
                ?: return Result.failure(Exception("Failed to compress avatar image"))
            // The base64 string itself, not a URL, is stored in avatarUrl. It is also returned so
            // the caller can show it without fetching again.
            firestore.collection("users").document(userId)
                .update("avatarUrl", base64).await()
            Result.success(base64)
        } catch (e: Exception) {
            Result.failure(Exception("Failed to upload avatar: ${e.message}"))
        }
    }

    suspend fun updateFcmToken(userId: String, token: String) {
        try {
            // Errors are only logged; callers get no signal of failure.
            firestore.collection("users").document(userId)
                .update("fcmToken", token).await()
        } catch (e: Exception) {
            Log.e("AuthRepository", "Error updating FCM token", e)
        }
    }

    /**
     * Runs fire-and-forget. A failed token fetch is ignored, and a successful one starts a fresh
     * IO scope that is not tied to any caller's lifecycle.
     */
    fun refreshFcmToken(userId: String) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                    updateFcmToken(userId, token)
                }
            }
        }
    }

    suspend fun updateNotificationsEnabled(userId: String, enabled: Boolean): Result<Unit> {
        return try {
            firestore.collection("users").document(userId)
                .update("notificationsEnabled", enabled)
                .await()
            Result.success(Unit)
        } catch (e: Exception) {
            // Unlike the other updaters, the raw exception is passed through without a prefix.
            Result.failure(e)
        }
    }

    /**
     * A document that exists with a null or blank username, for example "", counts as Incomplete
     * rather than Complete. Read errors become NetworkError carrying the message.
     */
    suspend fun checkProfileForLogin(userId: String): LoginProfileResult {
        return try {
            val doc = firestore.collection("users").document(userId).get().await()
            when {
                !doc.exists() -> LoginProfileResult.Missing
                doc.getString("username").isNullOrBlank() -> LoginProfileResult.Incomplete
                else -> LoginProfileResult.Complete
            }
        } catch (e: Exception) {
            Log.e("AuthRepository", "Error checking profile for login", e)
            LoginProfileResult.NetworkError(e.message)
        }
    }

    suspend fun deleteCurrentUser(): Boolean {
        return try {
            // When no one is signed in, the safe call skips deletion and the method still returns
            // true.
            auth.currentUser?.delete()?.await()
            true
        } catch (e: Exception) {
            Log.e("AuthRepository", "Error deleting orphaned auth user", e)
            false
        }
    }

    /**
     * Writes the snake_case premium_tier key, which getUserProfile reads.
     */
    suspend fun updatePremiumTier(userId: String, tier: Int): Result<Unit> {
        return try {
            firestore.collection("users").document(userId)
                .update("premium_tier", tier)
                .await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception("Failed to update premium tier: ${e.message}"))
        }
    }

    /**
     * Cleanup runs in order: squad memberships, then session and verification subcollections, then
     * the profile document, then the auth user. A recent-login failure is therefore raised only
     * after the Firestore deletions have already run.
     */
    suspend fun deleteAccount(userId: String): Result<Unit> {
        return try {
            // Leave all squads
            val squads = firestore.collection("squads")
                .whereArrayContains("memberIds", userId)
                .get().await()
            
            // Each squad is handled one at a time. The member id is removed and memberCount is
            // decremented by 1, then the member subdocument is deleted. Any error here aborts the
            // whole method, while squads already processed stay changed.
            squads.documents.forEach { doc ->
                val squadId = doc.id
                firestore.collection("squads").document(squadId).update(
                    mapOf(
                        "memberIds" to FieldValue.arrayRemove(userId),
                        "memberCount" to FieldValue.increment(-1L)
                    )
                ).await()
                firestore.collection("squads").document(squadId)
                    .collection("members").document(userId).delete().await()
            }
            
            // Failures while cleaning up sessions and verification data do not stop the deletion
            try {
                // Delete device sessions
                val sessions = firestore.collection("users").document(userId).collection("sessions").get().await()
                // Documents are deleted one by one, each awaited before the next.
                sessions.documents.forEach { it.reference.delete().await() }

                // Delete verification data
                val verifications = firestore.collection("users").document(userId).collection("verification").get().await()
                verifications.documents.forEach { it.reference.delete().await() }
            } catch (e: Exception) {}
            
            // Delete user profile
            firestore.collection("users").document(userId).delete().await()
            
            // Delete Firebase Auth user
            auth.currentUser?.delete()?.await()
            
            Result.success(Unit)
        } catch (e: FirebaseAuthRecentLoginRequiredException) {
            Result.failure(Exception("Please sign out and sign back in, then try again."))
        } catch (e: Exception) {
            Result.failure(Exception("Failed to delete account: ${e.message}"))
        }
    }

    /**
     * Sessions are keyed by device id, so the same device always reuses one document. Any error is
     * logged, and login continues.
     */
    suspend fun recordDeviceSession(userId: String, context: Context) {
        try {
            val deviceId = AppCache.getOrCreateDeviceId(context)
            val deviceName = DeviceUtils.getCurrentDeviceName()
            val osVersion = "Android ${Build.VERSION.RELEASE}"
            val location = DeviceUtils.getFormattedLocation(context)

            val sessionRef = firestore.collection("users").document(userId).collection("sessions").document(deviceId)
            
            // Check if session already exists to determine if it's a new login
            val existingDoc = sessionRef.get().await()
            // This must be read before the write below; otherwise every login would look like an
            // existing session and no new_login request would be sent.
            val isNewSession = !existingDoc.exists()

            val sessionData = hashMapOf(
                "deviceId" to deviceId,
                "deviceName" to deviceName,
                "osVersion" to osVersion,
                "appVersion" to "1.0.11",
                "location" to location,
                "lastActive" to Timestamp.now()
            )

            // Merging keeps any fields on the session document that are not in sessionData.
            sessionRef.set(sessionData, SetOptions.merge()).await()
            try {
                // This update is not awaited. It proceeds in the background, and its outcome is
                // never observed.
                firestore.collection("users").document(userId)
                    .update("timezone", TimeZone.getDefault().id)
            } catch (e: Exception) {}

            // A request is queued only the first time a device records a session. The user appears
            // as both sender and target.
            if (isNewSession) {
                val requestData = hashMapOf(
                    "targetUserId" to userId,
                    "senderId" to userId,
                    "type" to "new_login",
                    "deviceName" to deviceName,
                    "location" to location,
                    "timestamp" to Timestamp.now(),
                    "processed" to false
                )
                firestore.collection("notification_requests").add(requestData).await()
                Log.d("AuthRepository", "Dispatched new_login notification request for $deviceName")
            }
        } catch (e: Exception) {
            Log.e("AuthRepository", "Failed to record session", e)
        }
    }

    /**
     * Returns false only when the read succeeds and the document is absent, for example after
     * another device removed it with deleteSession.
     */
    suspend fun isSessionValid(userId: String, deviceId: String): Boolean {
        return try {
            val doc = firestore.collection("users").document(userId).collection("sessions").document(deviceId).get().await()
            doc.exists()
        } catch (e: Exception) {
            Log.e("AuthRepository", "Failed to check session validity", e)
            true // Errors count as a valid session
        }
    }

    /**
     * Reports exists() on every snapshot, so deleting this device's session document pushes false
     * to the callback. Errors are logged without calling it, and the caller must remove the
     * returned registration.
     */
    fun listenToDeviceSession(userId: String, deviceId: String, onSessionChanged: (Boolean) -> Unit): ListenerRegistration {
        return firestore.collection("users").document(userId).collection("sessions").document(deviceId)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Log.e("AuthRepository", "Error listening to device session $deviceId", error)
                    return@addSnapshotListener
                }
                if (snapshot != null) {
                    onSessionChanged(snapshot.exists())
                }
            }
    }

    suspend fun getUserSessions(userId: String, currentDeviceId: String): List<UserSession> {
        return try {
            val snapshot = firestore.collection("users").document(userId).collection("sessions").get().await()
            val sessions = snapshot.documents.map { doc ->
                val devId = doc.getString("deviceId") ?: doc.id
                val rawName = doc.getString("deviceName") ?: "Android Device"
                val rawLocation = doc.getString("location") ?: "Unknown Location"
                
                UserSession(
                    id = devId,
                    deviceName = DeviceUtils.formatDeviceName(rawName),
                    osVersion = doc.getString("osVersion") ?: "Android",
                    appVersion = doc.getString("appVersion") ?: "1.0.0",
                    location = DeviceUtils.formatLocation(rawLocation),
                    lastActive = doc.getTimestamp("lastActive") ?: Timestamp.now(),
                    isCurrent = devId == currentDeviceId
                )
            }
            // Descending on a Boolean puts true first, so the current device leads and the rest
            // follow newest first.
            sessions.sortedWith(
                compareByDescending<UserSession> { it.isCurrent }
                    .thenByDescending { it.lastActive }
            )
        } catch (e: Exception) {
            Log.e("AuthRepository", "Failed to get user sessions", e)
            emptyList()
        }
    }

    /**
     * sessionId must be the document id. For sessions from recordDeviceSession, this equals
     * UserSession.id.
     */
    suspend fun deleteSession(userId: String, sessionId: String): Result<Unit> {
        return try {
            firestore.collection("users").document(userId)
                .collection("sessions").document(sessionId)
                .delete()
                .await()
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception("Failed to delete session: ${e.message}"))
        }
    }

    suspend fun deleteAllOtherSessions(userId: String, currentDeviceId: String): Result<Unit> {
        return try {
            val snapshot = firestore.collection("users").document(userId).collection("sessions").get().await()
            snapshot.documents.forEach { doc ->
                if (doc.id != currentDeviceId && doc.getString("deviceId") != currentDeviceId) {
                    doc.reference.delete().await()
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception("Failed to delete sessions: ${e.message}"))
        }
    }

    /**
     * Parses yyyy-MM-dd and compares the date to today on the device calendar. SimpleDateFormat is
     * lenient by default, so a month like 13 rolls into the next year instead of failing.
     */
    fun isAge18OrOlder(birthdayStr: String): Boolean {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val date = sdf.parse(birthdayStr.trim()) ?: return false

            val cal = Calendar.getInstance().apply { time = date }
            val today = Calendar.getInstance()
            // Worked example: born on 15 June and checked on 14 June eighteen years later. The
            // year difference is 18; the month is the same and 14 < 15, so age drops to 17 and the
            // result is false.
            var age = today.get(Calendar.YEAR) - cal.get(Calendar.YEAR)
            if (today.get(Calendar.MONTH) < cal.get(Calendar.MONTH) ||
                (today.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH))) {
                age--
            }
            age >= 18
        } catch (e: Exception) {
            // An unparseable string returns false, the same as being under age.
            false
        }
    }

    suspend fun saveUserBirthday(userId: String, birthdayStr: String): Result<Boolean> {
        return try {
            val isAdult = isAge18OrOlder(birthdayStr)
            // The age check happens before any write, so an underage birthday is never stored.
            if (!isAdult) {
                return Result.failure(Exception("You must be 18 or older to access NSFW communities."))
            }

            // update requires the user document to exist. The trimmed birthday and the
            // isAgeVerified flag are written together.
            firestore.collection("users").document(userId).update(
                mapOf(
                    "birthday" to birthdayStr.trim(),
                    "isAgeVerified" to true
                )
            ).await()

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(Exception("Failed to save birthday: ${e.message}"))
        }
    }

    /**
     * Makes two writes in order: a full replacement of verification/identity, then flags on the
     * user document. If the second write fails, the identity document stays in place.
     */
    suspend fun saveOwnerIdentity(
        userId: String,
        legalName: String,
        birthdayStr: String,
        idNumber: String,
        country: String,
        province: String,
        idDeclaration: String = "CONFIRMED"
    ): Result<Unit> {
        return try {
            val isAdult = isAge18OrOlder(birthdayStr)
            if (!isAdult) {
                return Result.failure(Exception("Owner must be at least 18 years old."))
            }

            val data = hashMapOf(
                "userId" to userId,
                "legalName" to legalName.trim(),
                "birthday" to birthdayStr.trim(),
                "idNumber" to idNumber.trim(),
                "country" to country.trim(),
                "province" to province.trim(),
                "idDeclaration" to idDeclaration,
                "verifiedAt" to Timestamp.now()
            )

            firestore.collection("users").document(userId)
                .collection("verification").document("identity")
                .set(data)
                .await()

            // Also set top-level flags on the user document
            firestore.collection("users").document(userId).update(
                mapOf(
                    "birthday" to birthdayStr.trim(),
                    "is_identity_verified" to true,
                    "isIdentityVerified" to true,
                    "isAgeVerified" to true
                )
            ).await()

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception("Failed to verify owner identity: ${e.message}"))
        }
    }

    /**
     * Maps known auth error codes to user-facing messages. Unknown codes fall back to the
     * exception's own message, or to a generic text.
     */
    private fun parseAuthError(e: FirebaseAuthException): Exception {
        return when (e.errorCode) {
            "ERROR_NETWORK_REQUEST_FAILED" -> Exception("No internet connection")
            "ERROR_USER_NOT_FOUND" -> Exception("No account found with this email")
            "ERROR_USER_DISABLED" -> Exception("Account has been disabled")
            "ERROR_WRONG_PASSWORD" -> Exception("Invalid email or password")
            "ERROR_EMAIL_ALREADY_IN_USE" -> Exception("Email already registered")
            "ERROR_TOO_MANY_REQUESTS" -> Exception("Too many attempts. Wait a moment.")
            "ERROR_INVALID_EMAIL" -> Exception("Invalid email format")
            "ERROR_WEAK_PASSWORD" -> Exception("Password must be at least 6 characters")
            else -> Exception(e.message ?: "Authentication failed")
        }
    }
}
