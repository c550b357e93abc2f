/*
 * End-to-end Robolectric tests of creating, joining, switching and managing squads through
 * MainActivity against Firestore and Firebase Auth. signIn must run first: it starts the host,
 * creates and signs in Mia, registers the device session and writes three other users, Dan, Cara
 * and Bob, as u0, u1 and u2. squad writes a squad document and its member documents with an invite
 * code built from the name. The test then launches the activity, waits for a first text, drives
 * the screens by their visible text or content description, and checks the Firestore documents
 * that result.
 */
package com.taldenix.now

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.taldenix.now.data.local.AppCache
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 4, 5, 6 and 13: create, join, squad home and switcher, squad settings, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class SquadFlowsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Set by signIn; reading it before signIn throws.
     */
    private lateinit var me: String
    /**
     * A fixed birthday that is always over 18.
     */
    private val adult = "1990-05-05"
    /**
     * 1 January ten years before the current year, so the user is always exactly 10 and under 18.
     */
    private val minor get() = "${java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10}-01-01"

    /** Mia is signed in on this device; Dan (u0), Cara (u1) and Bob (u2) are other users. */
    private fun signIn(fields: Map<String, Any> = emptyMap()) = runBlocking {
        TestHost.start()
        // Creating the account also signs it in, which makes Mia the current user for the app.
        me = FirebaseAuth.getInstance().createUserWithEmailAndPassword("mia@now.app", "secret1").await().user!!.uid
        db.document("users/$me").set(mapOf("username" to "mia", "name" to "Mia") + fields).await()
        val device = AppCache.getOrCreateDeviceId(TestHost.context)
        db.document("users/$me/sessions/$device").set(mapOf("deviceId" to device)).await()
        // Index i gives uid u0, u1 or u2 to Dan, Cara and Bob in turn.
        listOf("Dan", "Cara", "Bob").forEachIndexed { i, n -> db.document("users/u$i").set(mapOf("username" to n.lowercase(), "name" to n)).await() }
    }

    private fun squad(id: String, name: String, leader: String, vararg members: String, created: Long = 1000, nsfw: Boolean = false) = runBlocking {
        db.document("squads/$id").set(
            mapOf("name" to name, "inviteCode" to name.uppercase().filter { it.isLetterOrDigit() }.padEnd(8, '1').take(8),
                "leaderId" to leader, "memberIds" to members.toList(), "memberCount" to members.size, "isNsfw" to nsfw,
                "createdAt" to Timestamp(created, 0))
        ).await()
        // Each listed member gets an ACTIVE member document; the first member listed is not
        // necessarily the leader.
        members.forEach { db.document("squads/$id/members/$it").set(mapOf("userId" to it, "banStatus" to "ACTIVE", "joinedAt" to Timestamp.now())).await() }
    }

    private fun moment(squad: String, user: String, ratings: Map<String, Int> = emptyMap()) = runBlocking {
        db.collection("squads/$squad/moments").add(
            mapOf("userId" to user, "photoUrl" to "", "createdAt" to Timestamp.now(), "seenBy" to emptyList<String>(), "ratings" to ratings)
        ).await()
    }

    /**
     * performScrollTo throws when the node has no scrollable ancestor, so that failure is ignored
     * and the node is used as it is.
     */
    private fun SemanticsNodeInteraction.scrolled() = apply { runCatching { performScrollTo() } }
    private fun launch(first: String) = ActivityScenario.launch(MainActivity::class.java).also { waitFor(first) }
    /**
     * Matching is exact here, so "Join a Squad" and "Join a Squad." are different texts.
     */
    private fun shows(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String) { rule.waitUntil(5000) { shows(t) }; rule.waitForIdle() }
    private fun waitGone(t: String) { rule.waitUntil(5000) { !shows(t) }; rule.waitForIdle() }
    private fun click(t: String) { waitFor(t); rule.onAllNodesWithText(t).onFirst().scrolled().performClick(); rule.waitForIdle() }
    private fun tap(desc: String) { rule.onNodeWithContentDescription(desc).scrolled().performClick(); rule.waitForIdle() }
    /**
     * With no index it fills the last editable field; otherwise it fills the field at that
     * position in tree order.
     */
    private fun type(value: String, index: Int = -1) {
        val fields = rule.onAllNodes(hasSetTextAction())
        (if (index < 0) fields.onLast() else fields[index]).performTextReplacement(value)
        rule.waitForIdle()
    }
    private fun top(t: String) = rule.onAllNodesWithText(t).onFirst().fetchSemanticsNode().boundsInRoot.top
    private fun doc(path: String) = runBlocking { db.document(path).get().await() }
    private fun members(squad: String) = doc("squads/$squad").get("memberIds") as List<*>
    /**
     * A long press on the squad name opens the switcher, whose "Join a Squad" entry shows that it
     * is open.
     */
    private fun openSwitcher(squadName: String) {
        rule.onNodeWithText(squadName).performTouchInput { longClick() }
        waitFor("Join a Squad")
    }
    /** The icon [desc] in the settings row of member [name]. */
    private fun tapBeside(name: String, desc: String) {
        rule.onAllNodesWithText(name).onFirst().scrolled()
        // The member row is found by its name's vertical centre after it has been scrolled into
        // view.
        val y = rule.onAllNodesWithText(name).onFirst().fetchSemanticsNode().boundsInRoot.center.y
        val icons = rule.onAllNodesWithContentDescription(desc)
        // The icon whose centre lies within 40 px of the name's centre is taken to be in the same
        // row.
        icons[icons.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 40 }].performClick()
        rule.waitForIdle()
    }
    /**
     * Reads the text of the first item of the current clip.
     */
    private fun clipboard() = TestHost.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test fun createSquadShowsCodeThenEntersIt() {
        signIn()
        squad("s1", "Alpha", me, me)
        launch("Alpha").use {
            openSwitcher("Alpha")
            click("Create a New Squad")
            waitFor("Create Your Squad")
            type("A")
            // A one-letter name keeps the create button disabled.
            rule.onNodeWithText("CREATE SQUAD").assertIsNotEnabled()
            type("Night Owls")
            click("CREATE SQUAD")
            waitFor("SQUAD CREATED")
            val created = runBlocking { db.collection("squads").whereEqualTo("name", "Night Owls").get().await().documents.single() }
            val code = created.getString("inviteCode")!!
            // The creator becomes the leader and sole member, with memberCount 1.
            assertEquals(listOf(me, listOf(me), 1L), listOf(created.getString("leaderId"), created.get("memberIds"), created.getLong("memberCount")))
            assertTrue(doc("squads/${created.id}/members/$me").exists())
            assertEquals(3, runBlocking { db.collection("squads").get().await().size() })
            click("Copy Code")
            waitFor("Copied.")
            // The copied text must match the invite code that was stored.
            assertEquals(code, clipboard())
            click("LET'S GO")
            waitFor("Night Owls")
            waitFor("Share invite code $code")
        }
    }

    @Test fun joinByCodeRefusesUnknownCodeThenSucceeds() {
        signIn()
        squad("b", "Bravo", "u2", "u2")
        launch("No squad yet.").use {
            click("Join a Squad.")
            // An unknown code is refused and the squad's members stay the same.
            type("NOPE9999")
            click("Join with Code")
            waitFor("No squad found with this invite code")
            assertEquals(listOf("u2"), members("b"))
            // The lowercase code still joins, so the code match ignores case.
            type("bravo111")
            click("Join with Code")
            waitFor("YOU'RE IN.")
            waitFor("Bravo")
            click("I'M READY")
            waitFor("Bob")
            assertTrue(shows("Bravo"))
        }
        // The joiner is appended to memberIds and memberCount rises to 2.
        assertEquals(listOf("u2", me), members("b"))
        assertEquals(2L, doc("squads/b").getLong("memberCount"))
        assertEquals("ACTIVE", doc("squads/b/members/$me").getString("banStatus"))
        val note = runBlocking { db.collection("notification_requests").whereEqualTo("targetUserId", "u2").get().await().documents.single() }
        // The leader, u2, gets a member_joined notification request.
        assertEquals("member_joined", note.getString("type"))
    }

    @Test fun freeTierAtItsLimitIsRefusedButTheOfficialSquadStillJoins() {
        signIn()
        (1..5).forEach { squad("s$it", "Squad $it", me, me, created = 1000L + it) }
        squad("b", "Bravo", "u2", "u2")
        launch("Squad 1").use {
            openSwitcher("Squad 1")
            click("Join a Squad")
            type("BRAVO111")
            click("Join with Code")
            waitFor("You've reached your squad limit (5). Upgrade to join more.")
            assertEquals(listOf("u2"), members("b"))
            // This code joins the official squad even though the limit has been reached.
            type("NOWOFFCL")
            click("Join with Code")
            waitFor("YOU'RE IN.")
            click("I'M READY")
            waitFor("NOW Official")
        }
        assertEquals(listOf(me), members("official_now"))
    }

    @Test fun homeShowsMembersWithTodaysPostsStreaksAndOrder() {
        signIn()
        squad("s1", "Alpha", me, me, "u0", "u1", "u2")
        // Dan's stored streak of 3 should appear on his row.
        runBlocking { db.document("squads/s1/members/u0").update("streakCount", 3).await() }
        moment("s1", "u1")
        // Bob's moment is the only rated one, which makes him captain.
        moment("s1", "u2", mapOf("u1" to 5))
        launch("Alpha").use {
            waitFor("Bob")
            // Today's captain (best-rated moment) first, then who posted today, then the others.
            assertTrue(top("Bob") < top("Cara") && top("Cara") < top("Dan"))
            rule.onNode(hasText("Bob") and hasContentDescription("Captain")).assertExists()
            rule.onNode(hasText("Cara") and hasText("Posted · 1/1 today") and hasText("1")).assertExists()
            rule.onNode(hasText("Dan") and hasText("Not posted yet · 0/1 today") and hasText("3")).assertExists()
            assertFalse(rule.onAllNodes(hasText("Cara") and hasContentDescription("Captain")).fetchSemanticsNodes().isNotEmpty())
        }
        // Posting today leaves Bob's stored streak at 1.
        assertEquals(1L, doc("squads/s1/members/u2").getLong("streakCount"))
    }

    @Test fun switcherChangesSquadKeepsItOnRefreshAndGates18PlusByAge() {
        signIn()
        squad("s1", "Alpha", me, me, "u2")
        // Each squad has a later createdAt, which sets its place in the switcher.
        squad("s2", "Bravo", "u1", "u1", me, created = 2000)
        squad("s3", "Night Club", me, me, created = 3000, nsfw = true)
        launch("Alpha").use {
            waitFor("Bob")
            openSwitcher("Alpha")
            waitFor("18+ Communities")
            click("Bravo")
            waitFor("Cara")
            assertFalse(shows("Bob"))
            moment("s2", "u1")
            // Dragging from just below the top to the bottom of the scroll area triggers
            // pull-to-refresh after the new moment was written.
            rule.onNode(hasScrollAction()).performTouchInput { swipeDown(top + 5f, bottom, 600) }
            rule.waitUntil(5000) { rule.onAllNodes(hasText("Cara") and hasText("Posted · 1/1 today")).fetchSemanticsNodes().isNotEmpty() }
            // The refresh keeps Bravo selected rather than going back to Alpha.
            assertTrue(shows("Bravo") && !shows("Bob"))
            openSwitcher("Bravo")
            click("Night Club")
            waitFor("18+ Community")
            type(minor)
            click("Ignore")
            // Under-age entry is refused, and the birthday is never stored.
            waitFor("You must be 18 or older to access NSFW communities.")
            click("Quit")
            waitGone("18+ Community")
            assertNull(doc("users/$me").getString("birthday"))
            click("Night Club")
            waitFor("18+ Community")
            type(adult)
            click("Ignore")
            // An adult birthday lets the user in; the stored birthday and isAgeVerified show that
            // the check was saved.
            waitGone("Join a Squad")
            waitFor("Nobody else here yet.")
            assertTrue(shows("Night Club") && !shows("Cara"))
        }
        assertEquals(adult, doc("users/$me").getString("birthday"))
        assertEquals(true, doc("users/$me").getBoolean("isAgeVerified"))
    }

    @Test fun settingsRenameCopyShareAndAgeCheckFor18Plus() {
        // The user already counts as identity-verified, which limits the 18+ switch to an age
        // check.
        signIn(mapOf("is_identity_verified" to true))
        squad("s1", "Alpha", me, me, "u2")
        launch("Alpha").use { scenario ->
            tap("Squad Settings")
            waitFor("ALPHA111")
            // This user has no premium_tier, so no Verify Squad action is offered.
            assertFalse(shows("Verify Squad"))
            click("Edit Details")
            waitFor("Edit Squad Name")
            type("A")
            // A one-letter name keeps Save disabled.
            rule.onNodeWithText("Save").assertIsNotEnabled()
            type("Alpha Crew")
            click("Save")
            waitFor("Alpha Crew")
            assertEquals("Alpha Crew", doc("squads/s1").getString("name"))
            tap("Copy Invite Code")
            waitFor("Invite code copied.")
            assertEquals("ALPHA111", clipboard())
            tap("Share Invite Code")
            scenario.onActivity {
                val chooser = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                // The chooser wraps the send intent, whose text must include the invite code.
                val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertTrue("ALPHA111" in send.getStringExtra(Intent.EXTRA_TEXT)!!)
            }
            // Identity already verified: turning 18+ on asks for the owner's age only.
            rule.onNode(isToggleable()).scrolled().performClick()
            waitFor("Confirm Your Age")
            type(adult)
            click("Confirm")
            waitGone("Confirm Your Age")
            // The flag is written asynchronously, so the test polls Firestore for it.
            rule.waitUntil(5000) { doc("squads/s1").getBoolean("isNsfw") == true }
        }
        assertEquals(adult, doc("users/$me").getString("birthday"))
    }

    @Test fun leaderRestoresRemovesAndTransfers() {
        signIn()
        squad("s1", "Alpha", me, me, "u1", "u2")
        runBlocking {
            // 86_400_000 ms is one day, so Cara joined three days ago and her global ban ends one
            // day from now.
            val old = Timestamp(Date(System.currentTimeMillis() - 3 * 86_400_000L))
            db.document("squads/s1/members/u1").update(mapOf("banStatus" to "BANNED", "joinedAt" to old)).await()
            db.document("users/u1").update(mapOf("missedSquads" to listOf("s1"), "globalBanEndTime" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L)))).await()
        }
        launch("Alpha").use {
            tap("Squad Settings")
            waitFor("banned")
            // Delete Squad is not offered while other members remain.
            assertFalse(shows("Delete Squad"))
            tap("Restore member")
            click("Restore")
            waitFor("All squad members are active.")
            assertEquals("ACTIVE", doc("squads/s1/members/u1").getString("banStatus"))
            // Restoring also clears Cara's user-level ban fields.
            assertEquals(emptyList<Any>(), doc("users/u1").get("missedSquads"))
            assertNull(doc("users/u1").get("globalBanEndTime"))
            tapBeside("Bob", "Remove member")
            click("Remove")
            waitGone("Bob")
            // Removing Bob drops him from memberIds and memberCount and deletes his member
            // document.
            assertEquals(listOf(me, "u1"), members("s1"))
            assertEquals(2L, doc("squads/s1").getLong("memberCount"))
            assertFalse(doc("squads/s1/members/u2").exists())
            tapBeside("Cara", "Transfer leadership")
            click("Transfer")
            // After the transfer Mia loses the leader's Edit Details action.
            waitGone("Edit Details")
            assertTrue(shows("Leader") && !shows("Delete Squad"))
        }
        assertEquals("u1", doc("squads/s1").getString("leaderId"))
    }

    @Test fun squadPlusVerifiesAndOwnerIdentityGates18Plus() {
        // premium_tier 3 unlocks Verify Squad and, with no prior identity check, requires the full
        // owner-identity form.
        signIn(mapOf("premium_tier" to 3))
        squad("s1", "Alpha", me, me, "u2")
        launch("Alpha").use {
            tap("Squad Settings")
            click("Verify Squad")
            waitFor("Squad verification sent.")
            assertEquals(true, doc("squads/s1").getBoolean("isVerified"))
            rule.onNode(isToggleable()).scrolled().performClick()
            waitFor("Verify Owner Identity")
            // Fields are filled by position; index 1 takes the birthday.
            listOf("Mia Example", minor, "X123", "NL", "Utrecht").forEachIndexed { i, v -> type(v, i) }
            click("Verify")
            // An under-age owner is refused and isNsfw stays false.
            waitFor("Owner must be at least 18 years old.")
            assertEquals(false, doc("squads/s1").getBoolean("isNsfw"))
            // Only the birthday field is retyped, and the other entries are kept.
            type(adult, 1)
            click("Verify")
            waitGone("Verify Owner Identity")
            rule.waitUntil(5000) { doc("squads/s1").getBoolean("isNsfw") == true }
            assertEquals(true, doc("users/$me").getBoolean("is_identity_verified"))
            // The legal name is stored in the user's verification/identity document.
            assertEquals("Mia Example", doc("users/$me/verification/identity").getString("legalName"))
            rule.onNode(isToggleable()).scrolled().performClick()
            // Switching off again needs no new check and clears isNsfw.
            rule.waitUntil(5000) { doc("squads/s1").getBoolean("isNsfw") == false }
        }
    }

    @Test fun memberLeavesThenLeaderDeletesTheLastSquad() {
        signIn()
        // Mia is a plain member of Alpha, so only Leave is offered there.
        squad("s1", "Alpha", "u2", "u2", me)
        squad("s2", "Bravo", me, me, created = 2000)
        launch("Alpha").use {
            tap("Squad Settings")
            assertFalse(shows("Delete Squad"))
            click("Leave Squad")
            click("Leave")
            // After leaving, the app moves on to the remaining squad, Bravo.
            waitFor("Bravo")
            assertEquals(listOf("u2"), members("s1"))
            assertEquals(1L, doc("squads/s1").getLong("memberCount"))
            assertFalse(doc("squads/s1/members/$me").exists())
            tap("Squad Settings")
            click("Delete Squad")
            click("Delete")
            waitFor("No squad yet.")
        }
        // Deleting the last squad removes its document and leaves the empty state on screen.
        assertFalse(doc("squads/s2").exists())
    }
}
