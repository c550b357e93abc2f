/*
 * Handles all squad, moderation and notification-request reads and writes in Firestore. Most
 * public methods are suspend calls wrapped in runCatching, so any Firestore error becomes a Result
 * failure. The read-only loaders log the error and return an empty list or null instead. Ban state
 * is kept in two places: banStatus on each squad's member document, and globalBanEndTime with
 * missedSquads on the user document. The ban, unban and moderation methods all update these
 * fields.
 */
package com.taldenix.now.data.repository

import android.util.Base64
import android.util.Log
import com.taldenix.now.core.network.FirebaseConfig
import com.taldenix.now.core.util.MediaCompressor
import com.taldenix.now.domain.model.ModerationAction
import com.taldenix.now.domain.model.ModerationAuditLog
import com.taldenix.now.domain.model.ModerationCategories
import com.taldenix.now.domain.model.ModerationMomentItem
import com.taldenix.now.domain.model.ModerationReport
import com.taldenix.now.domain.model.ModerationUserSession
import com.taldenix.now.domain.model.PremiumTier
import com.taldenix.now.domain.model.Squad
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.tasks.await

/**
 * Squads live in `squads/{id}` with `members/{uid}` and `moments/{id}`. Cross-user notifications
 * are requests in `notification_requests`, one per recipient.
 */
class SquadRepository {
    /**
     * One shared Firestore instance, while the collection references below are rebuilt from it on
     * every access.
     */
    internal val firestore = FirebaseConfig.firestore
    private val squads get() = firestore.collection("squads")
    private val users get() = firestore.collection("users")

    private fun members(squadId: String) = squads.document(squadId).collection("members")
    private fun moments(squadId: String) = squads.document(squadId).collection("moments")
    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe. It uses
     * the device's default time zone, so every day comparison below uses local dates.
     */
    private fun dayFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    suspend fun createSquad(name: String, userId: String, isNsfw: Boolean): Result<String> = runCatching {
        var code: String
        // Draws 8 characters from the 32-character alphabet and queries again until no squad holds
        // the code.
        do {
            code = (1..8).map { CODE_CHARS.random() }.joinToString("")
        } while (!squads.whereEqualTo("inviteCode", code).limit(1).get().await().isEmpty)
        // The creator is both leader and only member, and the member entry is then written in a
        // separate operation.
        val ref = squads.add(
            hashMapOf(
                "name" to name.trim(),
                "inviteCode" to code,
                "leaderId" to userId,
                "memberIds" to listOf(userId),
                "memberCount" to 1,
                "isNsfw" to isNsfw,
                "isVerified" to false,
                "createdAt" to Timestamp.now()
            )
        ).await()
        ref.collection("members").document(userId).set(newMember(userId)).await()
        // Returns the invite code, not the squad's document id.
        code
    }

    suspend fun joinSquad(inviteCode: String, userId: String): Result<String> = runCatching {
        // Input is trimmed and upper-cased to match the upper-case alphabet codes are made from.
        val code = inviteCode.trim().uppercase()
        val squad = squads.whereEqualTo("inviteCode", code).limit(1).get().await().documents.firstOrNull()
            ?: throw Exception("No squad found with this invite code")
        val memberIds = squad.memberIds()
        if (userId in memberIds) throw Exception("You're already a member of this squad")
        // The official squad has no member limit; others are limited by their leader's tier.
        if (code != OFFICIAL_INVITE_CODE) {
            // The limit comes from the leader's premium_tier field, and a missing leader or field
            // counts as tier 0. Example: if that tier allows 5 members and memberIds already holds
            // 5, the join is rejected.
            val leaderTier = squad.getString("leaderId")
                ?.let { users.document(it).get().await().getLong("premium_tier")?.toInt() } ?: 0
            val max = PremiumTier.fromInt(leaderTier).maxMembersPerSquad
            if (memberIds.size >= max) throw Exception("This squad is full ($max members)")
        }
        // arrayUnion and increment(1) change the list and count on the server, so concurrent joins
        // do not overwrite each other.
        squad.reference.update(
            mapOf("memberIds" to FieldValue.arrayUnion(userId), "memberCount" to FieldValue.increment(1L))
        ).await()
        squad.reference.collection("members").document(userId).set(newMember(userId)).await()
        // memberIds was read before the join, so every earlier member is notified and the joiner
        // is not.
        memberIds.forEach { notify(it, userId, "member_joined", squad.id) }
        squad.id
    }

    suspend fun getUserSquads(userId: String): List<Squad> = try {
        // Sorted client-side by createdAt, oldest first, and squads without createdAt sort first.
        squads.whereArrayContains("memberIds", userId).get().await().documents
            .sortedBy { it.getTimestamp("createdAt") }
            .map { it.toSquad() }
    } catch (e: Exception) {
        Log.e(TAG, "Failed to load squads", e)
        emptyList()
    }

    suspend fun getSquadByInviteCode(inviteCode: String): Result<Squad> = runCatching {
        squads.whereEqualTo("inviteCode", inviteCode.uppercase()).limit(1).get().await()
            .documents.firstOrNull()?.toSquad() ?: throw Exception("Squad not found")
    }

    suspend fun getSquadMembers(squadId: String, leaderId: String?): List<SquadMemberDetail> = try {
        val fmt = dayFormat()
        val today = fmt.format(Date())
        val yesterday = fmt.format(Date(System.currentTimeMillis() - DAY_MS))
        // Every moment of the squad is loaded once, ordered by time and grouped by author both for
        // today and overall, then passed on with the member documents.
        val all = moments(squadId).get().await().documents.map { it.toMomentDetail() }.sortedBy { it.timestamp }
        // A moment belongs to today when its createdAt formats to today's local date. A moment
        // without createdAt has timestamp 0 and never counts.
        val todays = all.filter { fmt.format(Date(it.timestamp)) == today }
        // Today's captain: the author of the best-rated moment of the day.
        val captain = todays.filter { it.ratings.isNotEmpty() }.maxByOrNull { it.averageRating }?.userId
        fetchSquadMemberDetails(
            members(squadId).get().await(), fmt, todays.groupBy { it.userId }, all.groupBy { it.userId },
            squadId, today, yesterday, captain, leaderId
        )
    } catch (e: Exception) {
        Log.e(TAG, "Failed to load members of $squadId", e)
        emptyList()
    }

    /** Consecutive days with a moment in the squad, counted back from today (or yesterday). */
    internal suspend fun calculateUserStreak(squadId: String, userId: String): Int {
        val fmt = dayFormat()
        // Posts are reduced to a set of local dates, so several posts on one day count once.
        val days = moments(squadId).whereEqualTo("userId", userId).get().await().documents
            .mapNotNull { it.getTimestamp("createdAt")?.toDate()?.let(fmt::format) }.toSet()
        val cal = Calendar.getInstance()
        // With no post yet today, counting starts at yesterday so a running streak does not show
        // 0. Example: posts on the 3rd, 4th and 5th and none on the 6th (today) give a streak of
        // 3.
        if (fmt.format(cal.time) !in days) cal.add(Calendar.DAY_OF_YEAR, -1)
        var streak = 0
        while (fmt.format(cal.time) in days) {
            streak++
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        return streak
    }

    suspend fun postPhoto(squadId: String, userId: String, file: File, caption: String?): Result<Unit> = runCatching {
        // The file bytes are stored exactly as read, so the file must already be a JPEG small
        // enough for a Firestore document.
        val photo = MediaCompressor.DATA_URI_PREFIX + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        val now = Timestamp.now()
        // A blank caption is stored as null. capturedAt comes from the file's modification time,
        // and createdAt, used for days and streaks, is the upload time.
        moments(squadId).add(
            hashMapOf(
                "userId" to userId,
                "photoUrl" to photo,
                "caption" to caption?.takeIf { it.isNotBlank() },
                "capturedAt" to Timestamp(Date(file.lastModified())),
                "createdAt" to now,
                "seenBy" to emptyList<String>(),
                "ratings" to emptyMap<String, Int>()
            )
        ).await()
        // The streak is recomputed after the add so today's moment counts, and merge keeps the
        // member's other fields.
        members(squadId).document(userId).set(
            mapOf("lastPostTimestamp" to now, "streakCount" to calculateUserStreak(squadId, userId)),
            SetOptions.merge()
        ).await()
        // Members are re-read after posting, and each one except the poster gets a new_moment
        // request.
        squads.document(squadId).get().await().memberIds()
            .filter { it != userId }
            .forEach { notify(it, userId, "new_moment", squadId) }
    }

    suspend fun leaveSquad(userId: String, squadId: String): Result<Unit> = runCatching {
        val squad = squads.document(squadId).get().await()
        val remaining = squad.memberIds() - userId
        members(squadId).document(userId).delete().await()
        // When the last member leaves, the squad document is deleted instead of updated.
        if (remaining.isEmpty()) {
            squad.reference.delete().await()
        } else {
            // A leaving leader hands the squad to the longest-standing remaining member.
            val leader = if (squad.getString("leaderId") == userId) mapOf("leaderId" to remaining.first()) else emptyMap()
            // arrayRemove and increment(-1) change the list and count on the server, and any
            // leader change goes in the same update.
            squad.reference.update(
                mapOf("memberIds" to FieldValue.arrayRemove(userId), "memberCount" to FieldValue.increment(-1L)) + leader
            ).await()
        }
    }

    suspend fun markMomentAsSeen(squadId: String, momentId: String, userId: String): Result<Unit> = runCatching {
        // arrayUnion makes repeated views by the same user change nothing.
        moments(squadId).document(momentId).update("seenBy", FieldValue.arrayUnion(userId)).await()
    }

    suspend fun rateMoment(squadId: String, momentId: String, authorId: String, userId: String, score: Int): Result<Unit> =
        runCatching {
            val ref = moments(squadId).document(momentId)
            // Each rater has one entry, so rating again replaces the earlier score. Example: {a:3}
            // with b rating 5 gives {a:3, b:5}, and a then rating 4 gives {a:4, b:5}.
            val ratings = (ref.get().await().get("ratings") as? Map<*, *>).orEmpty() + (userId to score)
            ref.update("ratings", ratings).await()
            // Authors who rate their own moment get no request, and the score and moment id travel
            // as extra request fields.
            if (authorId != userId) notify(authorId, userId, "moment_rated", squadId, mapOf("score" to score, "momentId" to momentId))
        }

    suspend fun sendNudge(squadId: String, targetUserId: String, senderId: String): Result<Unit> = runCatching {
        notify(targetUserId, senderId, "nudge", squadId)
    }

    /**
     * The warning goes to the moment's owner with the moment id attached, and the reporter is the
     * sender.
     */
    suspend fun reportScreenshotAttempt(squadId: String, momentOwnerId: String, momentId: String, reporterId: String): Result<Unit> =
        runCatching { notify(momentOwnerId, reporterId, "screenshot_warning", squadId, mapOf("momentId" to momentId)) }

    /** The report targets the reported user's latest moment in the squad, if any. */
    suspend fun reportUser(squadId: String, reportedUserId: String, reporterId: String, reason: String, details: String): Result<Unit> =
        runCatching {
            // Picks the reported user's newest moment by createdAt, counting a missing timestamp
            // as 0. With no moments, targetContentId is stored as null.
            val latest = moments(squadId).whereEqualTo("userId", reportedUserId).get().await().documents
                .maxByOrNull { it.getTimestamp("createdAt")?.toDate()?.time ?: 0L }
            firestore.collection("reports").add(
                hashMapOf(
                    "squadId" to squadId,
                    "reportedUserId" to reportedUserId,
                    "reporterId" to reporterId,
                    "category" to reason,
                    "details" to details,
                    "targetContentId" to latest?.id,
                    "status" to "PENDING",
                    "timestamp" to Timestamp.now()
                )
            ).await()
        }

    suspend fun submitExcuse(squadId: String, userId: String, text: String): Result<Unit> = runCatching {
        // Submitting clears earlier votes, so a resubmitted excuse is voted on from scratch.
        members(squadId).document(userId).update(
            mapOf("excuseText" to text.trim(), "banStatus" to "PENDING_EXCUSE", "excuseVotes" to emptyMap<String, Boolean>())
        ).await()
    }

    /** Every other member may vote; a strict majority of them decides. */
    suspend fun voteOnExcuse(squadId: String, targetUserId: String, voterId: String, accept: Boolean): Result<Unit> = runCatching {
        // Example: a squad of 5 has 4 eligible voters, so 4/2+1 = 3 votes decide. A lone member
        // still counts 1 eligible voter, who needs 1 vote. Both numbers go to
        // VoteOnExcuseTransaction.
        val eligibleVoters = (squads.document(squadId).get().await().memberIds().size - 1).coerceAtLeast(1)
        firestore.runTransaction(
            VoteOnExcuseTransaction(
                members(squadId).document(targetUserId), users.document(targetUserId), voterId, accept,
                eligibleVoters / 2 + 1, squadId, eligibleVoters
            )
        ).await()
    }

    /** The nickname holds for the day it is set. */
    suspend fun setMemberNickname(squadId: String, targetUserId: String, nickname: String): Result<Unit> = runCatching {
        // nicknameDate records the local yyyy-MM-dd of the change.
        members(squadId).document(targetUserId)
            .update("nickname", nickname.trim(), "nicknameDate", dayFormat().format(Date())).await()
    }

    suspend fun setMemberRequiredMoments(squadId: String, targetUserId: String, requiredMoments: Int): Result<Unit> = runCatching {
        // Values are clamped to 1..5, so 0 becomes 1 and 9 becomes 5.
        members(squadId).document(targetUserId).update("requiredMoments", requiredMoments.coerceIn(1, 5)).await()
    }

    suspend fun updateSquadName(squadId: String, newName: String): Result<Unit> = runCatching {
        squads.document(squadId).update("name", newName.trim()).await()
    }

    /**
     * A kick behaves exactly like leaving, including leader hand-over and deleting the squad when
     * the member was the last one.
     */
    suspend fun kickMember(squadId: String, targetUserId: String): Result<Unit> = leaveSquad(targetUserId, squadId)

    /** Lifts a member's missed-moment ban the way an accepted excuse does. */
    suspend fun unbanMember(squadId: String, targetUserId: String): Result<Unit> = runCatching {
        // The member and user documents are updated separately, and the user side clears the
        // global end time and removes this squad from missedSquads.
        members(squadId).document(targetUserId).update(
            mapOf(
                "banStatus" to "ACTIVE",
                "excuseText" to null,
                "excuseVotes" to emptyMap<String, Boolean>(),
                "localBanEndTime" to null
            )
        ).await()
        users.document(targetUserId).update(
            mapOf("globalBanEndTime" to null, "missedSquads" to FieldValue.arrayRemove(squadId))
        ).await()
    }

    suspend fun transferSquadOwnership(squadId: String, newLeaderId: String): Result<Unit> = runCatching {
        squads.document(squadId).update("leaderId", newLeaderId).await()
    }

    suspend fun setSquadNsfwStatus(squadId: String, isNsfw: Boolean): Result<Unit> = runCatching {
        squads.document(squadId).update("isNsfw", isNsfw).await()
    }

    /** Only a squad whose leader holds a tier that can verify squads (Squad+) is verified. */
    suspend fun verifySquad(squadId: String): Result<Unit> = runCatching {
        val squad = squads.document(squadId).get().await()
        // The leader's premium_tier is read at call time, and a missing leader or field counts as
        // tier 0.
        val tier = squad.getString("leaderId")?.let { users.document(it).get().await().getLong("premium_tier")?.toInt() } ?: 0
        if (!PremiumTier.fromInt(tier).canVerifySquad) throw Exception("Verifying a squad needs Squad+")
        squad.reference.update("isVerified", true).await()
    }

    /**
     * A member who neither posted nor joined today or yesterday has missed a day: that squad's
     * member entry is banned and the user gets a global ban of one day across all squads.
     */
    suspend fun checkAndApplyCrossSquadBans(userId: String) {
        try {
            val user = users.document(userId).get().await()
            // A true value under any of the accepted bypass field spellings exempts the user from
            // the whole check.
            if (BYPASS_FIELDS.any { user.getBoolean(it) == true }) return
            val fmt = dayFormat()
            // A member is current when lastPostTimestamp or joinedAt falls on today or yesterday
            // in local dates. Example: joined three days ago and last posted two days ago matches
            // neither date, so that squad is missed.
            val fresh = setOf(fmt.format(Date()), fmt.format(Date(System.currentTimeMillis() - DAY_MS)))
            val missed = squads.whereArrayContains("memberIds", userId).get().await().documents.mapNotNull { squad ->
                val member = members(squad.id).document(userId).get().await()
                member.reference.takeIf {
                    // Only existing member entries with banStatus ACTIVE or unset qualify, so
                    // members already banned or waiting on an excuse vote are skipped.
                    member.exists() && (member.getString("banStatus") ?: "ACTIVE") == "ACTIVE" &&
                        listOf("lastPostTimestamp", "joinedAt").none { f -> member.getTimestamp(f)?.toDate()?.let(fmt::format) in fresh }
                }?.let { squad.id to it }
            }
            if (missed.isEmpty()) return
            // Each missed squad's member entry is set to BANNED one at a time, before the user
            // document is written.
            missed.forEach { (_, ref) -> ref.update("banStatus", "BANNED").await() }
            // The global ban never gets shorter: it ends a day from now or at the existing end,
            // whichever is later. Example: an existing end three days away is kept.
            val end = maxOf(System.currentTimeMillis() + DAY_MS, user.getTimestamp("globalBanEndTime")?.toDate()?.time ?: 0L)
            user.reference.update(
                mapOf(
                    "globalBanEndTime" to Timestamp(Date(end)),
                    "missedSquads" to FieldValue.arrayUnion(*missed.map { it.first }.toTypedArray())
                )
            ).await()
            // The user is both target and sender of this request, and it has no squad, so it
            // passes the squad filter in listenForNotificationRequests.
            notify(userId, userId, "banned", null)
        } catch (e: Exception) {
            // Failures are only logged, and bans written before the failure remain.
            Log.e(TAG, "Failed to apply cross-squad bans", e)
        }
    }

    /**
     * Delivers each unprocessed request addressed to [userId] once, if it belongs to no squad or
     * to one of [squadIds], and marks it processed.
     */
    fun listenForNotificationRequests(
        userId: String,
        squadIds: List<String>,
        onRequest: (squadId: String, senderId: String, type: String, title: String?, data: Map<String, Any?>) -> Unit
    ): ListenerRegistration {
        // Holds the ids this listener has already delivered, so a snapshot that still lists a
        // request before its processed write lands does not deliver it again.
        val handled = mutableSetOf<String>()
        return firestore.collection("notification_requests")
            .whereEqualTo("targetUserId", userId)
            .whereEqualTo("processed", false)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                for (doc in snapshot.documents) {
                    val squadId = doc.getString("squadId")
                    // Requests for squads outside squadIds are skipped but stay unprocessed, so a
                    // later listener that includes that squad can still deliver them.
                    if ((squadId != null && squadId !in squadIds) || !handled.add(doc.id)) continue
                    // The processed flag is written without awaiting, before the callback, and
                    // once it lands the query stops returning the document.
                    doc.reference.update("processed", true)
                    // A missing squadId, sender or type is passed as an empty string, and data is
                    // the whole request document.
                    onRequest(
                        squadId ?: "", doc.getString("senderId") ?: "", doc.getString("type") ?: "",
                        doc.getString("title"), doc.data ?: emptyMap()
                    )
                }
            }
    }

    suspend fun getModerationReports(): Result<List<ModerationReport>> = runCatching {
        // Only PENDING reports are loaded, newest first. For each one the squad, the reported
        // user, their sessions and their moments in that squad are fetched in turn.
        val pending = firestore.collection("reports").whereEqualTo("status", "PENDING").get().await().documents
        pending.sortedByDescending { it.millis("timestamp") }.map { r ->
            val squadId = r.getString("squadId") ?: ""
            val userId = r.getString("reportedUserId") ?: ""
            val contentId = r.getString("targetContentId")
            val squad = squads.document(squadId).get().await()
            val user = users.document(userId).get().await()
            // Sessions are sorted by lastActive, newest first, so the first one supplies the app,
            // OS and device fields of the report.
            val sessions = user.reference.collection("sessions").get().await().documents.map { s ->
                ModerationUserSession(
                    s.getString("deviceId") ?: s.id, s.getString("deviceName") ?: "", s.getString("osVersion") ?: "",
                    s.getString("appVersion") ?: "", s.getString("location") ?: "", s.millis("lastActive") ?: 0L
                )
            }.sortedByDescending { it.lastActive }
            val userMoments = moments(squadId).whereEqualTo("userId", userId).get().await().documents.map { m ->
                ModerationMomentItem(m.id, squadId, m.getString("photoUrl") ?: "", m.getString("caption"), m.millis("capturedAt"), m.millis("createdAt"))
            }.sortedByDescending { it.uploadedAt }
            // The reported content is looked up among the user's moments in that squad. If it is
            // gone, image, caption and dates stay null.
            val content = userMoments.find { it.momentId == contentId }
            // reportCountOnPost counts the pending reports that name the same content id, and a
            // report without content counts as 1.
            ModerationReport(
                reportId = r.id,
                squadId = squadId,
                squadName = squad.getString("name"),
                squadInviteCode = squad.getString("inviteCode"),
                squadLeaderId = squad.getString("leaderId"),
                squadMemberCount = squad.getLong("memberCount")?.toInt() ?: squad.memberIds().size,
                squadIsNsfw = squad.getBoolean("isNsfw") ?: false,
                reportedUserId = userId,
                reportedUsername = user.getString("username") ?: "User",
                reportedUserFullName = user.getString("name"),
                reportedUserAvatarUrl = user.getString("avatarUrl"),
                reportedUserPhone = user.getString("phone"),
                reportedUserEmail = user.getString("email"),
                reportedUserStreak = user.getLong("streakCount")?.toInt() ?: 0,
                reportedUserIsAlive = user.getBoolean("isAlive") ?: true,
                reportedUserIsVerified = user.getBoolean("is_identity_verified") ?: false,
                reportedUserAccountCreated = user.millis("createdAt"),
                reporterId = r.getString("reporterId") ?: "",
                category = r.getString("category") ?: ModerationCategories.OTHER,
                details = r.getString("details") ?: "",
                targetContentId = contentId,
                imageUrl = content?.photoUrl,
                caption = content?.caption,
                capturedAt = content?.capturedAt,
                uploadedAt = content?.uploadedAt,
                appVersion = sessions.firstOrNull()?.appVersion,
                osVersion = sessions.firstOrNull()?.osVersion,
                deviceModel = sessions.firstOrNull()?.deviceName,
                reportCountOnPost = if (contentId == null) 1 else pending.count { it.getString("targetContentId") == contentId },
                status = r.getString("status") ?: "PENDING",
                createdAt = r.millis("timestamp") ?: 0L,
                reportedUserSessions = sessions,
                userMoments = userMoments
            )
        }
    }

    suspend fun getModerationAuditLogs(): Result<List<ModerationAuditLog>> = runCatching {
        // Every audit entry, newest first by timestamp.
        firestore.collection(AUDIT_LOGS).orderBy("timestamp", Query.Direction.DESCENDING).get().await().documents.map { d ->
            ModerationAuditLog(
                d.id, d.getString("moderatorId") ?: "", d.getString("moderatorUsername") ?: "", d.getString("action") ?: "",
                d.getString("reportedUserId") ?: "", d.getString("reportedUsername") ?: "", d.getString("reportId") ?: "",
                d.getString("reason") ?: "", d.getString("targetContentId"), d.millis("timestamp") ?: 0L
            )
        }
    }

    /** Applies the action, marks the report handled and writes an audit log entry. */
    suspend fun applyModeratorAction(
        report: ModerationReport,
        action: ModerationAction,
        moderatorId: String,
        moderatorUsername: String
    ): Result<Unit> = runCatching {
        val user = users.document(report.reportedUserId)
        // Each action maps to the status written to the report. For example, SEVEN_DAY_BAN sets
        // globalBanEndTime to now plus 7 days and yields RESOLVED_7D_BANNED.
        val status = when (action) {
            ModerationAction.SEVEN_DAY_BAN -> {
                user.update("globalBanEndTime", Timestamp(Date(System.currentTimeMillis() + 7 * DAY_MS))).await()
                "RESOLVED_7D_BANNED"
            }
            ModerationAction.PERMANENT_BAN -> {
                // The permanent ban sets banType and an end time 100 × 365 days from now.
                user.update(
                    mapOf("banType" to "PERMANENT", "globalBanEndTime" to Timestamp(Date(System.currentTimeMillis() + 100 * 365 * DAY_MS)))
                ).await()
                "RESOLVED_PERMA_BANNED"
            }
            ModerationAction.UNBAN -> {
                // Unbanning clears the end time and deletes banType and banReason. Per-squad
                // member ban states are not changed here.
                user.update(mapOf("globalBanEndTime" to null, "banType" to FieldValue.delete(), "banReason" to FieldValue.delete())).await()
                "RESOLVED_UNBANNED"
            }
            ModerationAction.DELETE_CONTENT -> {
                // Without a target content id nothing is deleted, but the report still closes as
                // RESOLVED_CONTENT_DELETED.
                report.targetContentId?.let { moments(report.squadId).document(it).delete().await() }
                "RESOLVED_CONTENT_DELETED"
            }
            ModerationAction.DISMISS -> "DISMISSED"
        }
        // The report update and audit entry come after the action, so if the action throws,
        // neither is written.
        firestore.collection("reports").document(report.reportId)
            .update(mapOf("status" to status, "handledBy" to moderatorId, "handledAt" to Timestamp.now())).await()
        firestore.collection(AUDIT_LOGS).add(
            hashMapOf(
                "moderatorId" to moderatorId,
                "moderatorUsername" to moderatorUsername,
                "action" to action.name,
                "reportedUserId" to report.reportedUserId,
                "reportedUsername" to report.reportedUsername,
                "reportId" to report.reportId,
                "reason" to report.category,
                "targetContentId" to report.targetContentId,
                "timestamp" to Timestamp.now()
            )
        ).await()
    }

    /** Today's latest moment of the squad with its poster's username, or null if none today. */
    suspend fun getLatestSquadMoment(squadId: String): Pair<MomentDetail, String>? = try {
        val fmt = dayFormat()
        // Only the single newest moment is read, and it counts only if its createdAt falls on
        // today's local date. The user id is returned when the poster has no username.
        moments(squadId).orderBy("createdAt", Query.Direction.DESCENDING).limit(1).get().await()
            .documents.firstOrNull()?.toMomentDetail()
            ?.takeIf { fmt.format(Date(it.timestamp)) == fmt.format(Date()) }
            ?.let { it to (users.document(it.userId).get().await().getString("username") ?: it.userId) }
    } catch (e: Exception) {
        Log.e(TAG, "Failed to load latest moment of $squadId", e)
        null
    }

    private suspend fun notify(targetUserId: String, senderId: String, type: String, squadId: String?, extra: Map<String, Any?> = emptyMap()) {
        val request = hashMapOf<String, Any?>(
            "targetUserId" to targetUserId,
            "senderId" to senderId,
            "type" to type,
            "squadId" to squadId,
            "timestamp" to Timestamp.now(),
            "processed" to false
        )
        // extra is merged last, so an extra key with a base field's name overrides that field.
        request.putAll(extra)
        firestore.collection("notification_requests").add(request).await()
    }

    /**
     * joinedAt counts as activity in the missed-day check, so a new member is not banned before
     * their first post.
     */
    private fun newMember(userId: String) = hashMapOf(
        "userId" to userId,
        "joinedAt" to Timestamp.now(),
        "streakCount" to 0,
        "banStatus" to "ACTIVE",
        "requiredMoments" to 1
    )

    /**
     * A missing field gives an empty list, and non-string entries are dropped.
     */
    private fun DocumentSnapshot.memberIds(): List<String> =
        (get("memberIds") as? List<*>).orEmpty().filterIsInstance<String>()

    private fun DocumentSnapshot.millis(field: String): Long? = getTimestamp(field)?.toDate()?.time

    private fun DocumentSnapshot.toSquad() = Squad(
        id = id,
        name = getString("name") ?: "",
        inviteCode = getString("inviteCode") ?: "",
        leaderId = getString("leaderId"),
        memberCount = getLong("memberCount")?.toInt() ?: memberIds().size,
        isNsfw = getBoolean("isNsfw") ?: false
    )

    /**
     * Numeric ratings of any type become Int and non-numbers become 0, and the average is over all
     * raters. Example: {a:4, b:5} averages 4.5.
     */
    private fun DocumentSnapshot.toMomentDetail(): MomentDetail {
        val ratings = (get("ratings") as? Map<*, *>).orEmpty().entries
            .associate { (k, v) -> k.toString() to ((v as? Number)?.toInt() ?: 0) }
        return MomentDetail(
            id = id,
            userId = getString("userId") ?: "",
            photoUrl = getString("photoUrl") ?: "",
            caption = getString("caption"),
            timestamp = millis("createdAt") ?: 0L,
            seenBy = (get("seenBy") as? List<*>).orEmpty().map { it.toString() },
            ratings = ratings,
            averageRating = if (ratings.isEmpty()) 0f else ratings.values.sum().toFloat() / ratings.size
        )
    }

    private companion object {
        const val TAG = "SquadRepository"
        const val OFFICIAL_INVITE_CODE = "NOWOFFCL"
        const val AUDIT_LOGS = "moderation_audit_logs"
        /**
         * 32 characters, with I, O, 0 and 1 left out of the alphabet.
         */
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        /**
         * 86,400,000 milliseconds.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
        val BYPASS_FIELDS = listOf("bypass_ban", "bypassBan", "is_bypass_ban", "isBypassBan", "bypass_bans", "bypassBans")
    }
}
