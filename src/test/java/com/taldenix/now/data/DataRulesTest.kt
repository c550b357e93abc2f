/*
 * Checks repository rules against the in-memory Firestore and Auth: joining by invite code,
 * majority voting on excuses, streak counting, ban and nickname expiry, the offline photo queue
 * with its sync worker, and the order of session lists. setUp resets every store before each test,
 * and squad() seeds squad s1 with member rows and users documents. Tests then call SquadRepository
 * or AuthRepository and read the stored documents back with doc(). All times are built relative to
 * the real clock through day().
 */
package com.taldenix.now.data

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.taldenix.now.TestHost
import com.taldenix.now.core.worker.OfflineMomentSyncWorker
import com.taldenix.now.data.local.OfflineMomentManager
import com.taldenix.now.data.repository.AuthRepository
import com.taldenix.now.data.repository.SquadRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val db get() = FirebaseFirestore.getInstance()
    private val repo by lazy { SquadRepository() }
    private val dayMs = 86_400_000L

    @Before fun setUp() = TestHost.start()

    /**
     * Now shifted by whole days: day(-1) is exactly 24 hours ago and day(0) is now.
     */
    private fun day(offset: Int) = Timestamp(Date(System.currentTimeMillis() + offset * dayMs))

    private suspend fun doc(path: String) = db.document(path).get().await()

    /**
     * The first member becomes leader and memberCount equals the list size. Each member gets an
     * ACTIVE row joined ten days ago, plus a users document holding its username. [fields] adds or
     * overrides row fields per user id.
     */
    private suspend fun squad(members: List<String>, fields: Map<String, Map<String, Any?>> = emptyMap()) {
        db.document("squads/s1").set(
            mapOf("name" to "Alpha", "inviteCode" to "ALPHA123", "leaderId" to members[0], "memberIds" to members,
                "memberCount" to members.size, "isNsfw" to false, "createdAt" to day(-30))
        ).await()
        members.forEach {
            // With +, the right-hand map wins, so per-user fields replace defaults; for example,
            // PENDING_EXCUSE replaces ACTIVE.
            db.document("squads/s1/members/$it").set(mapOf("userId" to it, "joinedAt" to day(-10), "banStatus" to "ACTIVE") + fields[it].orEmpty()).await()
            // merge keeps any users fields that were already written.
            db.document("users/$it").set(mapOf("username" to it), SetOptions.merge()).await()
        }
    }

    @Test fun joinByCodeRefusesUnknownCodeMembersAndFullSquads() = runBlocking {
        // Eight members fill the squad at the default limit named in the full-squad message.
        squad((1..8).map { "m$it" })
        assertEquals("No squad found with this invite code", repo.joinSquad("NOPE2345", "me").exceptionOrNull()?.message)
        assertEquals("You're already a member of this squad", repo.joinSquad("ALPHA123", "m2").exceptionOrNull()?.message)
        assertEquals("This squad is full (8 members)", repo.joinSquad("ALPHA123", "me").exceptionOrNull()?.message)
        // Giving leader m1 tier 1 lifts the cap, so a ninth member can join. The padded lowercase
        // code still finds s1.
        db.document("users/m1").update("premium_tier", 1).await()
        assertEquals("s1", repo.joinSquad(" alpha123 ", "me").getOrThrow())
        val squad = doc("squads/s1")
        assertTrue("me" in squad.get("memberIds") as List<*>)
        // memberCount goes from 8 to 9 alongside the new id in memberIds.
        assertEquals(9L, squad.getLong("memberCount"))
        assertEquals("ACTIVE", doc("squads/s1/members/me").getString("banStatus"))
    }

    @Test fun excuseAcceptedByMajorityLiftsBanAndVotesCountOncePerVoter() = runBlocking {
        // a, b and c are the possible voters on t's excuse.
        squad(listOf("t", "a", "b", "c"), mapOf("t" to mapOf("banStatus" to "PENDING_EXCUSE", "excuseText" to "flat tyre")))
        db.document("users/t").update(mapOf("globalBanEndTime" to day(1), "missedSquads" to listOf("s1", "s2"))).await()
        // a votes twice, but excuseVotes holds one entry per voter, so the second vote changes
        // nothing. One yes out of three voters is not yet a majority.
        repo.voteOnExcuse("s1", "t", "a", true).getOrThrow()
        repo.voteOnExcuse("s1", "t", "a", true).getOrThrow()
        assertEquals("PENDING_EXCUSE", doc("squads/s1/members/t").getString("banStatus"))
        assertEquals(mapOf("a" to true), doc("squads/s1/members/t").get("excuseVotes"))
        // b's yes makes 2 of 3, a majority. The row becomes EXCUSE_ACCEPTED, the global ban end is
        // removed, and s1 leaves missedSquads while s2 stays.
        repo.voteOnExcuse("s1", "t", "b", true).getOrThrow()
        assertEquals("EXCUSE_ACCEPTED", doc("squads/s1/members/t").getString("banStatus"))
        val user = doc("users/t")
        assertNull(user.get("globalBanEndTime"))
        assertEquals(listOf("s2"), user.get("missedSquads"))
    }

    @Test fun excuseRejectedOnceAllVotedWithoutMajority() = runBlocking {
        // Two voters besides t. One yes alone isn't a majority, and after b's no everyone has
        // voted.
        squad(listOf("t", "a", "b"), mapOf("t" to mapOf("banStatus" to "PENDING_EXCUSE", "excuseText" to "late")))
        db.document("users/t").update(mapOf("globalBanEndTime" to day(1), "missedSquads" to listOf("s1"))).await()
        repo.voteOnExcuse("s1", "t", "a", true).getOrThrow()
        assertEquals("PENDING_EXCUSE", doc("squads/s1/members/t").getString("banStatus"))
        repo.voteOnExcuse("s1", "t", "b", false).getOrThrow()
        val member = doc("squads/s1/members/t")
        assertEquals("EXCUSE_REJECTED", member.getString("banStatus"))
        // Rejection sets a local ban ending 12 hours from now (12 × 3,600,000 ms), checked to
        // within a minute. missedSquads is left as it was.
        assertTrue(abs(member.getTimestamp("localBanEndTime")!!.toDate().time - System.currentTimeMillis() - 12 * 3_600_000L) < 60_000)
        assertEquals(listOf("s1"), doc("users/t").get("missedSquads"))
    }

    @Test fun streakCountsConsecutiveDaysUpToTodayOrYesterdayAndIsStored() = runBlocking {
        squad(listOf("m", "n"))
        // For m, posts on days 0, -1, -2 and -4 give a run of 3, broken by the gap at -3. n's run
        // starts yesterday, which still counts, giving 2.
        mapOf("m" to listOf(0, -1, -2, -4), "n" to listOf(-1, -2)).forEach { (user, days) ->
            days.forEach { db.collection("squads/s1/moments").add(mapOf("userId" to user, "photoUrl" to "p", "createdAt" to day(it))).await() }
        }
        val members = repo.getSquadMembers("s1", "m").associateBy { it.userId }
        assertEquals(3, members.getValue("m").streakCount)
        assertEquals(2, members.getValue("n").streakCount)
        // The computed streak is also written back to both the member row and the users document.
        assertEquals(3L, doc("squads/s1/members/m").getLong("streakCount"))
        assertEquals(3L, doc("users/m").getLong("streakCount"))
    }

    @Test fun banStatusAndNicknameHoldOnlyWhileTheyApply() = runBlocking {
        // Yesterday's date as yyyy-MM-dd; a nicknameDate that is not today means x's nickname is
        // not shown.
        val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day(-1).toDate())
        // All three start BANNED with their last post three days ago.
        val banned = mapOf("banStatus" to "BANNED", "lastPostTimestamp" to day(-3))
        // x stays banned because its global ban runs until tomorrow. y posted just now and becomes
        // ACTIVE with its excuse cleared. w's global ban ended yesterday, so w becomes ACTIVE and
        // its ban fields are cleared.
        squad(
            listOf("x", "y", "w"),
            mapOf("x" to banned + mapOf("nickname" to "Old", "nicknameDate" to yesterday),
                "y" to banned + mapOf("lastPostTimestamp" to day(0), "excuseText" to "e"), "w" to banned)
        )
        db.document("users/x").update("globalBanEndTime", day(1)).await()
        db.document("users/w").update(mapOf("globalBanEndTime" to day(-1), "missedSquads" to listOf("s1"))).await()
        // The nickname is stored trimmed, so " Champ " shows as "Champ".
        repo.setMemberNickname("s1", "y", " Champ ").getOrThrow()
        val members = repo.getSquadMembers("s1", "x").associateBy { it.userId }
        assertEquals("BANNED", members.getValue("x").banStatus)
        assertNull(members.getValue("x").nickname)
        assertEquals("ACTIVE", members.getValue("y").banStatus)
        assertEquals("Champ", members.getValue("y").nickname)
        assertEquals("ACTIVE", members.getValue("w").banStatus)
        assertEquals("ACTIVE", doc("squads/s1/members/y").getString("banStatus"))
        assertNull(doc("squads/s1/members/y").getString("excuseText"))
        assertNull(doc("users/w").get("globalBanEndTime"))
        assertEquals(emptyList<String>(), doc("users/w").get("missedSquads"))
    }

    @Test fun offlineQueueRoundTripAndSyncWorkerUploads() = runBlocking {
        val ctx = TestHost.context
        val photo = File(ctx.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // !! asserts that both enqueues produced an entry; the queue lists them in the order they
        // were added.
        val a = OfflineMomentManager.enqueueMoment(ctx, "s1", "u1", photo, null)!!
        val b = OfflineMomentManager.enqueueMoment(ctx, "s1", "u1", photo, "hi")!!
        assertEquals(listOf(a, b), OfflineMomentManager.getQueuedMoments(ctx))
        // Removing an entry deletes that entry's own photo file, while b's file stays for the
        // worker.
        OfflineMomentManager.removeQueuedMoment(ctx, a.id)
        assertEquals(listOf(b), OfflineMomentManager.getQueuedMoments(ctx))
        assertFalse(File(a.photoFilePath).exists())
        // doWork is called directly, without WorkManager scheduling, and uploads what is still
        // queued: b only. It then empties the queue and deletes b's file.
        val worker = TestListenableWorkerBuilder<OfflineMomentSyncWorker>(ctx).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertFalse(OfflineMomentManager.hasQueuedMoments(ctx))
        assertFalse(File(b.photoFilePath).exists())
        val moment = db.collection("squads/s1/moments").get().await().documents.single()
        assertEquals("u1", moment.getString("userId"))
        assertEquals("hi", moment.getString("caption"))
        // The photo is stored inline as a data URL built from the file's bytes.
        assertEquals("data:image/jpeg;base64,AQID", moment.getString("photoUrl"))
    }

    @Test fun sessionsListCurrentDeviceFirstThenMostRecent() = runBlocking {
        // lastActive is 100, 50 and 300 seconds. The current device "cur" comes first although it
        // is the oldest, then the rest newest first.
        listOf("old" to 100L, "cur" to 50L, "new" to 300L).forEach { (id, t) ->
            db.document("users/u/sessions/$id").set(mapOf("deviceId" to id, "lastActive" to Timestamp(t, 0))).await()
        }
        val sessions = AuthRepository().getUserSessions("u", "cur")
        assertEquals(listOf("cur", "new", "old"), sessions.map { it.id })
        assertEquals(listOf(true, false, false), sessions.map { it.isCurrent })
    }
}
