/*
 * Checks NowViewModel rules that involve both its in-memory state and Firestore: nudge cooldowns,
 * squad limits by tier, re-rating, the notification toggle, optimistic excuse votes and ban
 * polling. Each test signs in through signedIn, which resets the stores, then seeds squads and
 * builds a view model with vm or homeOf. Because loads finish asynchronously on the main looper,
 * tests wait on state through settle. drain runs settle after every test.
 */
package com.taldenix.now.presentation

import android.app.Application
import android.os.Looper.getMainLooper
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.taldenix.now.TestHost
import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.local.AppSettingsPreferences
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NowViewModelRulesTest {
    private val db get() = FirebaseFirestore.getInstance()
    private val hour = 3_600_000L

    /**
     * Up to 50 rounds of draining the main looper, checking [until] and sleeping 20 ms, about a
     * second in all. If the condition never holds it returns quietly and the following asserts
     * report the failure. With the default condition it always runs all 50 rounds.
     */
    private fun settle(until: () -> Boolean = { false }) {
        repeat(50) { shadowOf(getMainLooper()).idle(); if (until()) return; Thread.sleep(20) }
    }

    // A DataStore edit left waiting for the main looper would block DataStore in later tests.
    @After fun drain() = settle()

    /**
     * Creates and signs in an account and records a session under the device id AppCache gives
     * this install. [fields] are added to the users document, for example ban fields.
     */
    private suspend fun signedIn(fields: Map<String, Any?> = emptyMap()): String {
        TestHost.start()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("me@t.io", "secret1").await().user!!.uid
        db.document("users/$uid").set(mapOf("username" to "me", "name" to "Me") + fields).await()
        val device = AppCache.getOrCreateDeviceId(TestHost.context)
        db.document("users/$uid/sessions/$device").set(mapOf("deviceId" to device)).await()
        return uid
    }

    /**
     * The first member is leader and the invite code is CODE plus the uppercased id (squad x gets
     * CODEX). [member] is added to every member row.
     */
    private suspend fun squad(id: String, vararg members: String, member: Map<String, Any?> = emptyMap()) {
        db.document("squads/$id").set(
            mapOf("name" to id, "inviteCode" to "CODE${id.uppercase()}", "leaderId" to members[0], "memberIds" to members.toList(),
                "memberCount" to members.size, "isNsfw" to false, "createdAt" to Timestamp.now())
        ).await()
        members.forEach { db.document("squads/$id/members/$it").set(mapOf("userId" to it, "joinedAt" to Timestamp.now(), "banStatus" to "ACTIVE") + member).await() }
    }

    /**
     * Waits until [until] holds, then drains a full settle more so that loads started by the first
     * result also finish.
     */
    private fun vm(until: (NowViewModel) -> Boolean) =
        NowViewModel(TestHost.context as Application).also { v -> settle { until(v) }; settle() }

    /**
     * Waits for a current squad, then loads its members until there is one row per given id.
     */
    private fun homeOf(vararg members: String) = vm { it.squadState.currentSquad != null }.also { v ->
        v.loadSquadMembers(); settle { v.squadHomeState.members.size == members.size }
    }

    private suspend fun memberIds(squad: String) = db.document("squads/$squad").get().await().get("memberIds") as List<*>

    @Test fun nudgeCooldownIsPerMember() = runBlocking {
        val me = signedIn()
        squad("s1", me, "b", "c")
        val vm = vm { it.squadState.userSquads.isNotEmpty() }
        // The second nudge to b falls within b's cooldown and is dropped, while c still gets one:
        // two requests in all.
        vm.sendNudge("b", "s1"); vm.sendNudge("b", "s1"); vm.sendNudge("c", "s1")
        settle()
        val nudged = db.collection("notification_requests").whereEqualTo("type", "nudge").get().await().documents
        assertEquals(listOf("b", "c"), nudged.mapNotNull { it.getString("targetUserId") }.sorted())
    }

    @Test fun squadLimitFollowsTierAndOfficialCodeBypassesIt() = runBlocking {
        val me = signedIn()
        (1..5).forEach { squad("s$it", me) }
        squad("x", "other")
        // Five squads reach the default tier's limit stated in the error message.
        val vm = vm { it.squadState.userSquads.size == 5 }
        var joined: String? = null
        // Refused, so the callback never runs and x's memberIds stay unchanged.
        vm.joinSquad("CODEX") { joined = it }
        settle()
        assertEquals("You've reached your squad limit (5). Upgrade to join more.", vm.squadState.error)
        assertNull(joined)
        assertFalse(me in memberIds("x"))
        // The lowercase official code still joins official_now at the limit, making six squads.
        vm.joinSquad("nowoffcl") { joined = it }
        settle { vm.squadState.userSquads.size == 6 }
        assertEquals("official_now", joined)
        assertTrue(me in memberIds("official_now"))
        // A Starter user (10 squads) at 6 squads still joins.
        db.document("users/$me").update("premium_tier", 1).await()
        // A fresh view model, waited on until it sees both six squads and tier 1.
        val starter = vm { it.squadState.userSquads.size == 6 && it.authState.premiumTier.tier == 1 }
        starter.joinSquad("CODEX") { joined = it }
        settle { joined == "x" }
        assertTrue(me in memberIds("x"))
    }

    @Test fun ratingTheSameMomentTwiceKeepsOneRatingAndTheAverage() = runBlocking {
        val me = signedIn()
        squad("s1", me, "b", "c")
        // c has already rated 2.
        db.document("squads/s1/moments/m1").set(
            mapOf("userId" to "b", "photoUrl" to "p", "createdAt" to Timestamp.now(), "seenBy" to emptyList<String>(), "ratings" to mapOf("c" to 2))
        ).await()
        val vm = homeOf(me, "b", "c")
        // The second rating replaces the first, so my rating is 5. The average is (5 + 2) / 2 =
        // 3.5, both in memory and after a reload; Firestore returns the stored numbers as Long.
        vm.rateMoment("m1", "b", 4)
        vm.rateMoment("m1", "b", 5)
        settle()
        val shown = { vm.squadHomeState.members.first { it.userId == "b" }.moments.single() }
        assertEquals(mapOf(me to 5, "c" to 2), shown().ratings)
        assertEquals(3.5f, shown().averageRating)
        assertEquals(mapOf(me to 5L, "c" to 2L), db.document("squads/s1/moments/m1").get().await().get("ratings"))
        vm.loadSquadMembers()
        settle()
        assertEquals(3.5f, shown().averageRating)
    }

    @Test fun notificationToggleIsMirroredOnOwnMemberRow() = runBlocking {
        val me = signedIn()
        squad("s1", me, "b")
        val vm = homeOf(me, "b")
        // Checked before settle: my row flips at once, while b's row keeps its own flag.
        vm.toggleNotifications(false)
        assertFalse(vm.squadHomeState.members.first { it.userId == me }.notificationsEnabled)
        assertTrue(vm.squadHomeState.members.first { it.userId == "b" }.notificationsEnabled)
        settle()
        // After settle, the flag is stored both in the users document and in the local
        // notification preferences.
        assertEquals(false, db.document("users/$me").get().await().getBoolean("notificationsEnabled"))
        assertFalse(AppSettingsPreferences.getNotificationPreferences(TestHost.context).enabled)
        vm.loadSquadMembers()
        settle()
        assertFalse(vm.squadHomeState.members.first { it.userId == me }.notificationsEnabled)
    }

    @Test fun excuseVoteShowsAtOnceEvenWhenTheRemoteWriteFails() = runBlocking {
        val me = signedIn()
        squad("s1", me, "b", "c", "d")
        // b and c joined ten days (240 h) ago and have excuses awaiting votes.
        val old = Timestamp(Date(System.currentTimeMillis() - 240 * hour))
        listOf("b", "c").forEach {
            db.document("squads/s1/members/$it").update(mapOf("joinedAt" to old, "banStatus" to "PENDING_EXCUSE", "excuseText" to "sick")).await()
        }
        val vm = homeOf(me, "b", "c", "d")
        // Deleting b's row after loading makes the remote vote write for b fail, while the view
        // model still lists b.
        db.document("squads/s1/members/b").delete().await()
        // The vote still shows locally, and the failure is reported in squadHomeState.error.
        vm.voteOnExcuse("s1", "b", true)
        settle()
        assertEquals(mapOf(me to true), vm.squadHomeState.members.first { it.userId == "b" }.excuseVotes)
        assertTrue(vm.squadHomeState.error!!.isNotBlank())
        vm.voteOnExcuse("s1", "c", false)
        // Checked before settle, so the local update is applied synchronously. After settle, the
        // write for c, whose row exists, reaches Firestore.
        assertEquals(mapOf(me to false), vm.squadHomeState.members.first { it.userId == "c" }.excuseVotes)
        settle()
        assertEquals(mapOf(me to false), db.document("squads/s1/members/c").get().await().get("excuseVotes"))
    }

    @Test fun banPollingStopsWhenNoMissedSquadsOrBanOver() = runBlocking {
        val now = System.currentTimeMillis()
        // Banned for another hour, with s1 missed.
        val me = signedIn(mapOf("globalBanEndTime" to Timestamp(Date(now + hour)), "missedSquads" to listOf("s1")))
        squad("s1", me, member = mapOf("banStatus" to "PENDING_EXCUSE", "excuseText" to "sick"))
        // Waits until s1's pending excuse is counted as submitted.
        val vm = vm { it.submittedExcuses == setOf("s1") }
        val looper = shadowOf(getMainLooper())
        // Advances the main looper's clock so due polls run, then drains.
        fun tick(seconds: Long = 15) { looper.idleFor(Duration.ofSeconds(seconds)); settle() }
        // Still banned with a missed squad: each poll refreshes the ban, squads are not reloaded.
        squad("s2", me)
        // s2 and the new banReason are written directly to Firestore, so any change to the view
        // model's state can only come from a poll.
        db.document("users/$me").update("banReason", "r1").await()
        tick()
        assertEquals("r1", vm.authState.banReason)
        assertEquals(1, vm.squadState.userSquads.size)
        // No missed squads left: squads reload and polling ends.
        db.document("users/$me").update("missedSquads", emptyList<String>()).await()
        // With no missed squads left, the poll reloads squads (s2 appears) and polling stops.
        tick()
        assertEquals(2, vm.squadState.userSquads.size)
        // After polling has stopped, 45 s pass without a poll: banReason stays r1 though r2 was
        // written.
        db.document("users/$me").update(mapOf("banReason" to "r2", "missedSquads" to listOf("s1"))).await()
        tick(45)
        assertEquals("r1", vm.authState.banReason)
        // Polling again after an excuse; the ban running out stops it though a squad is still missed.
        vm.submitExcuse("s1", "sorry") {}
        settle()
        squad("s3", me)
        // The excuse starts polling again; moving the ban end an hour into the past makes the next
        // poll reload squads (three, with s3) although s1 is still missed.
        db.document("users/$me").update("globalBanEndTime", Timestamp(Date(now - hour))).await()
        tick()
        assertEquals(3, vm.squadState.userSquads.size)
    }
}
