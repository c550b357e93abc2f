/*
 * Builds a SquadMemberDetail for every document in a squad's member snapshot, reading each
 * member's user profile and combining it with moment maps the caller has already grouped by user
 * id. Each member runs in its own async child of a coroutineScope, and awaitAll returns the
 * results in the snapshot's document order. Along the way it writes to Firestore: it stores a
 * recomputed streak on the member and user documents and resets a member's ban fields once the ban
 * no longer applies. These update calls are not awaited, and their outcome never changes the
 * returned details.
 */
package com.taldenix.now.data.repository

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat

/**
 * todayStr and yesterdayStr must use the same pattern as fmt, because the last post and join
 * timestamps are formatted with fmt and then compared to them as plain strings.
 */
@Suppress("UNCHECKED_CAST")
    internal suspend fun SquadRepository.fetchSquadMemberDetails(
        membersSnap: QuerySnapshot,
        fmt: SimpleDateFormat,
        todayMomentsByUser: Map<String, List<MomentDetail>>,
        momentsByUser: Map<String, List<MomentDetail>>,
        squadId: String,
        todayStr: String,
        yesterdayStr: String,
        captainUserId: String?,
        leaderId: String?
    ): List<SquadMemberDetail> = coroutineScope {
        membersSnap.documents.map { memberDoc ->
            async {
                // When the member document has no userId field, its document id is used as the
                // user id for every lookup and write below.
                val memberUserId = memberDoc.getString("userId") ?: memberDoc.id
                // A failed profile read leaves userDoc null rather than failing the whole list, so
                // profile-derived values fall back: username becomes the user id, counts become 0
                // and notifications default to true.
                val userDoc = try {
                    firestore.collection("users").document(memberUserId).get().await()
                } catch (e: Exception) {
                    null
                }

                val username = userDoc?.getString("username") ?: memberUserId
                val displayName = userDoc?.getString("name")
                val profilePhotoUrl = userDoc?.getString("avatarUrl")

                val docStreak = memberDoc.getLong("streakCount")?.toInt() ?: 0
                val profileStreak = userDoc?.getLong("streakCount")?.toInt() ?: 0
                // Takes the larger of the two stored streaks, so a member document holding 3 and a
                // profile holding 5 give 5.
                var streakCount = maxOf(docStreak, profileStreak)
                
                val penaltyPoints = userDoc?.getLong("penaltyPoints")?.toInt() ?: 0
                val rehabRemaining = userDoc?.getLong("rehabRemaining")?.toInt() ?: 0
                
                val lastPostTimestamp = memberDoc.getTimestamp("lastPostTimestamp")
                val lastPostDate = lastPostTimestamp?.toDate()?.let { fmt.format(it) }

                // Use pre-fetched moment data
                val details = todayMomentsByUser[memberUserId] ?: emptyList()
                val momentCount = details.size
                val hasPostedToday = momentCount > 0
                // The last photo and caption come from the final element of the list, so they
                // depend on the order the caller built each user's list in.
                val lastPhotoUrl = details.lastOrNull()?.photoUrl
                val lastCaption = details.lastOrNull()?.caption

                // Moment details only when the member has posted
                val todayMoments = if (hasPostedToday) details else emptyList()

                // Recalculate the streak when none is stored
                if (streakCount <= 0) {
                    // The streak is recomputed through calculateUserStreak only when both stored
                    // values are zero or missing and the member has at least one moment, today or
                    // in the squad map.
                    val userSquadMoments = momentsByUser[memberUserId] ?: emptyList()
                    
                    // Only recalculate when the member has any moments in this squad
                    if (hasPostedToday || userSquadMoments.isNotEmpty()) {
                         streakCount = calculateUserStreak(squadId, memberUserId)
                    }
                }
                
                // Backfill stored streaks with the computed value
                if (streakCount > 0) {
                    // For example, member 2 and profile 5 give 5, so only the member document is
                    // rewritten to 5. Both stored 0 with a recomputed 4 writes 4 to both, along
                    // with lastStreakDate set to todayStr.
                    if (streakCount != docStreak) {
                        try {
                            firestore.collection("squads").document(squadId)
                                .collection("members").document(memberUserId)
                                .update("streakCount", streakCount)
                        } catch (_: Exception) {}
                    }
                    if (streakCount > profileStreak) {
                        try {
                            firestore.collection("users").document(memberUserId)
                                .update("streakCount", streakCount, "lastStreakDate", todayStr)
                        } catch (_: Exception) {}
                    }
                }

                val rawExcuseVotes = memberDoc.get("excuseVotes") as? Map<String, *> ?: emptyMap<String, Any>()
                // Any vote value that is not a Boolean counts as false.
                val excuseVotes = rawExcuseVotes.mapValues { (_, v) -> (v as? Boolean) ?: false }
                
                val premiumTier = userDoc?.getLong("premium_tier")?.toInt() ?: 0
                val isCreator = userDoc?.getBoolean("is_creator") ?: false
                // The first key that holds a Boolean wins, checked in the user profile before the
                // member document, so an explicit false stops the search.
                val bypassBan = userDoc?.getBoolean("bypass_ban") 
                    ?: userDoc?.getBoolean("bypassBan")
                    ?: userDoc?.getBoolean("is_bypass_ban")
                    ?: userDoc?.getBoolean("isBypassBan")
                    ?: userDoc?.getBoolean("bypass_bans")
                    ?: userDoc?.getBoolean("bypassBans")
                    ?: memberDoc.getBoolean("bypass_ban")
                    ?: memberDoc.getBoolean("bypassBan")
                    ?: false
                val isCaptain = captainUserId != null && memberUserId == captainUserId

                // True once the global ban end time has passed
                val globalBanTimestamp = userDoc?.getTimestamp("globalBanEndTime")?.toDate()?.time
                // A ban end time at or before the current time counts as ended; a missing end time
                // never does.
                val hasGlobalBanEnded = globalBanTimestamp != null && globalBanTimestamp <= System.currentTimeMillis()
                
                val docBanStatus = memberDoc.getString("banStatus") ?: "ACTIVE"
                // Members who posted or joined today or yesterday count as fresh
                val joinDate = memberDoc.getTimestamp("joinedAt")?.let { fmt.format(it.toDate()) }
                // A null post or join date never equals either day string, so such a member counts
                // as fresh only through the other date.
                val isFresh = if (lastPostDate == todayStr || lastPostDate == yesterdayStr) true 
                             else if (joinDate == todayStr || joinDate == yesterdayStr) true 
                             else false

                // Bypass, an ended global ban or freshness each override the stored status, which
                // itself defaults to ACTIVE when missing.
                val finalBanStatus = if (bypassBan || hasGlobalBanEnded || isFresh) "ACTIVE" else docBanStatus
                
                // Reset the stored ban state once the ban no longer applies
                if ((isFresh || hasGlobalBanEnded) && docBanStatus != "ACTIVE") {
                     // Runs only when freshness or an ended ban applies and the stored status is
                     // not ACTIVE. Bypass alone never triggers it, and it clears the excuse, votes
                     // and missed squads together.
                     try {
                         memberDoc.reference.update(mapOf(
                             "banStatus" to "ACTIVE",
                             "excuseText" to null,
                             "excuseVotes" to emptyMap<String, Boolean>(),
                             "missedSquads" to emptyList<String>()
                         ))
                         // Any set globalBanEndTime is cleared, including one still in the future
                         // when the reset came from freshness.
                         if (globalBanTimestamp != null) {
                             firestore.collection("users").document(memberUserId).update(mapOf(
                                 "globalBanEndTime" to null,
                                 "missedSquads" to emptyList<String>()
                             ))
                         }
                     } catch (_: Exception) {}
                }

                // With bypass, a negative total such as -3 is shown as 0; otherwise the stored
                // value passes through unchanged.
                val finalPenaltyPoints = if (bypassBan) penaltyPoints.coerceAtLeast(0) else penaltyPoints

                val effectiveNotifEnabled = userDoc?.getBoolean("notificationsEnabled") ?: true

                // The nickname is kept only when its nicknameDate equals todayStr and it is not
                // blank. requiredMoments defaults to 1 and is clamped to 1..5, so a stored 8
                // becomes 5.
                SquadMemberDetail(
                    userId = memberUserId,
                    username = username,
                    name = displayName,
                    avatarUrl = profilePhotoUrl,
                    hasPostedToday = hasPostedToday,
                    streakCount = streakCount,
                    isLeader = memberUserId == leaderId,
                    isCaptain = isCaptain,
                    nickname = memberDoc.getString("nickname").takeIf { memberDoc.getString("nicknameDate") == todayStr && !it.isNullOrBlank() },
                    requiredMoments = (memberDoc.getLong("requiredMoments")?.toInt() ?: 1).coerceIn(1, 5),
                    todayMomentCount = momentCount,
                    lastPostUrl = lastPhotoUrl,
                    lastCaption = lastCaption,
                    moments = todayMoments,
                    notificationsEnabled = effectiveNotifEnabled,
                    penaltyPoints = finalPenaltyPoints,
                    rehabRemaining = rehabRemaining,
                    banStatus = finalBanStatus,
                    excuseText = memberDoc.getString("excuseText"),
                    excuseVotes = excuseVotes,
                    missedSquads = (memberDoc.get("missedSquads") as? List<String>) ?: emptyList(),
                    premiumTier = premiumTier,
                    isCreator = isCreator,
                    bypassBan = bypassBan
                )
            }
        }.awaitAll()
    }
