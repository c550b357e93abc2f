/*
 * Tests the moderation center and the premium plans screen against Firestore state seeded in each
 * test. restore signs up a user with a profile, a session for this device and squads. The other
 * helpers add users, squads and reports before MainActivity launches. The moderation tests act on
 * report rows with gestures and then check the user document, the report status and the squad's
 * moments. The premium test takes the activity's NowViewModel to join squads and feeds purchases
 * straight into its billing repository, since no real store answers.
 */
package com.taldenix.now

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.repository.SquadRepository
import com.taldenix.now.domain.model.ModerationCategories
import com.taldenix.now.domain.model.PremiumTier
import com.taldenix.now.presentation.NowViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ModerationPremiumTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * One day in milliseconds, 86,400,000, used to check a 7-day ban end.
     */
    private val day = 24 * 3600 * 1000L

    /** A restored user with [fields] on the profile, member of squads s1..s[squads] (created in that order). */
    private fun restore(username: String, fields: Map<String, Any> = emptyMap(), squads: Int = 1): String = runBlocking {
        TestHost.start()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("$username@b.cd", "secret1").await().user!!.uid
        // Extra fields are added to the profile map with +, so a field in fields overrides
        // username or name.
        db.collection("users").document(uid).set(mapOf("username" to username, "name" to username) + fields).await()
        val device = AppCache.getOrCreateDeviceId(TestHost.context)
        db.collection("users").document(uid).collection("sessions").document(device).set(mapOf("deviceId" to device)).await()
        for (i in 1..squads) squad("s$i", "Squad$i", uid, listOf(uid), i.toLong())
        uid
    }

    private fun squad(id: String, name: String, leader: String, members: List<String>, t: Long) = runBlocking {
        // The invite code is CODE followed by the uppercased id. For s6 this gives CODES6, the
        // code joinSquad uses.
        db.collection("squads").document(id).set(
            mapOf("name" to name, "inviteCode" to "CODE${id.uppercase()}", "leaderId" to leader, "memberIds" to members,
                "memberCount" to members.size, "isNsfw" to false, "createdAt" to Timestamp(t * 1000, 0))
        ).await()
    }

    private fun user(id: String, fields: Map<String, Any?> = emptyMap()) = runBlocking {
        // The name is the uppercased id. For baduser it is BADUSER, and the username is the id
        // itself.
        db.collection("users").document(id).set(mapOf("username" to id, "name" to id.uppercase()) + fields).await()
    }

    /**
     * Used as an assertion: waitUntil throws when the text does not appear within timeout, which
     * fails the test.
     */
    private fun shows(text: String, timeout: Long = 5000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun doc(path: String) = runBlocking { db.document(path).get().await() }

    private fun report(reported: String, reporter: String, category: String) =
        runBlocking { SquadRepository().reportUser("s1", reported, reporter, category, "details of $reported").getOrThrow() }

    private fun reportStatus(reported: String) = runBlocking {
        // single throws unless exactly one report names this user, so each test reports a user at
        // most once.
        db.collection("reports").whereEqualTo("reportedUserId", reported).get().await().documents.single().getString("status")
    }

    private fun openAccount() = rule.run {
        // Squad1 showing means the restored home has loaded before the Account button is used.
        waitUntil(5000) { onAllNodesWithText("Squad1").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Account").performClick()
    }

    @Test fun moderatorBansForSevenDaysAndDismisses() {
        val mod = restore("mod", mapOf("isModerator" to true))
        user("baduser"); user("rudeuser")
        report("baduser", mod, ModerationCategories.HARASSMENT)
        report("rudeuser", mod, ModerationCategories.SCAM)
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccount()
            rule.onNodeWithText("Moderation Center").performScrollTo().performClick()
            shows("@baduser")
            rule.onNodeWithText(ModerationCategories.HARASSMENT).assertExists()
            rule.onNodeWithText(ModerationCategories.SCAM).assertExists()
            // A right swipe on a row leads to the 7-day ban confirmation.
            rule.onNodeWithText("@baduser").performTouchInput { swipeRight() }
            rule.onNodeWithText("Confirm 7-Day Ban").performClick()
            gone("@baduser")
            val end = doc("users/baduser").getTimestamp("globalBanEndTime")!!.toDate().time
            // The ban must end 7 days from now, within one minute of slack for the time the flow
            // takes.
            assertTrue(abs(end - System.currentTimeMillis() - 7 * day) < 60_000)
            assertEquals("RESOLVED_7D_BANNED", reportStatus("baduser"))
            rule.onNodeWithContentDescription("Audit Logs").performClick()
            shows("SEVEN_DAY_BAN · @baduser")
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("@rudeuser").performClick()
            rule.onNodeWithText("Dismiss").performClick()
            gone("@rudeuser")
            assertEquals("DISMISSED", reportStatus("rudeuser"))
            // Dismissing sets no ban on the reported user.
            assertEquals(null, doc("users/rudeuser").get("globalBanEndTime"))
        }
    }

    @Test fun permaBanDeleteAndUnbanApplyTheirEffects() {
        val mod = restore("mod", mapOf("isModerator" to true))
        // banned starts under a temporary ban, so unbanning has fields to clear.
        user("perma"); user("poster"); user("banned", mapOf("globalBanEndTime" to Timestamp.now(), "banType" to "TEMPORARY"))
        val photo = File(TestHost.context.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The posted photo gives the FAKE_POST report content for Delete Content to remove.
        runBlocking { SquadRepository().postPhoto("s1", "poster", photo, "look").getOrThrow() }
        report("perma", mod, ModerationCategories.VIOLENCE)
        report("poster", mod, ModerationCategories.FAKE_POST)
        report("banned", mod, ModerationCategories.OTHER)
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccount()
            rule.onNodeWithText("Moderation Center").performScrollTo().performClick()
            shows("@perma")
            // A left swipe on a row offers the permanent ban.
            rule.onNodeWithText("@perma").performTouchInput { swipeLeft() }
            rule.onNodeWithText("Permanent Ban").performClick()
            gone("@perma")
            assertEquals("PERMANENT", doc("users/perma").getString("banType"))
            rule.onNodeWithText("@poster").performTouchInput { longClick() }
            rule.onNodeWithText("Delete Content").performClick()
            gone("@poster")
            // Deleting content empties the moments of s1.
            assertTrue(runBlocking { db.collection("squads/s1/moments").get().await().isEmpty })
            rule.onNodeWithText("@banned").performClick()
            rule.onNodeWithText("Unban User").performClick()
            gone("@banned")
            doc("users/banned").let { assertNull(it.get("globalBanEndTime")); assertNull(it.get("banType")) }
            assertEquals("RESOLVED_UNBANNED", reportStatus("banned"))
        }
    }

    @Test fun nonModeratorHasNoWayIn() {
        restore("pat")
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccount()
            shows("Edit Profile")
            // The entry is absent for a user without isModerator.
            rule.onNodeWithText("Moderation Center").assertDoesNotExist()
        }
    }

    /**
     * The purchase token is tok- followed by the product id. state fills purchaseState, and the
     * signature is not checked by anything in this test.
     */
    private fun purchase(productId: String, state: Int = 0) = Purchase(
        """{"orderId":"GPA.1","packageName":"${TestHost.context.packageName}","productIds":["$productId"],""" +
            """"purchaseTime":1,"purchaseState":$state,"purchaseToken":"tok-$productId","acknowledged":true}""", "sig"
    )

    @Test fun premiumUnpaidHereThenAHandedInPurchaseSetsTierAndLimit() {
        // Five squads put the user at the free limit, and s6 belongs to another user, so joining
        // it must be refused until a tier is granted.
        val uid = restore("payer", squads = 5)
        squad("s6", "Sixth", "other", listOf("other"), 6)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openAccount()
            rule.onNodeWithText("Premium · Free").performScrollTo().performClick()
            shows("Current plan: Free")
            listOf("Starter", "$1.99 / month", "Pro", "$3.99 / month", "Squad+", "$10.99 / month", "Up to 10 squads, 15 members each")
                .forEach { rule.onNodeWithText(it).assertExists() }
            rule.onNodeWithText("Get Starter").performClick()
            // No product details load in the test, so buying fails with this message and the plan
            // stays Free.
            shows("Product not available. Check your connection.")
            rule.onNodeWithText("Current plan: Free").assertExists()
            assertNull(doc("users/$uid").get("premium_tier"))

            lateinit var vm: NowViewModel
            // Taken from the activity's ViewModelStore, so it is the same instance the screens
            // use.
            scenario.onActivity { vm = ViewModelProvider(it)[NowViewModel::class.java] }
            vm.joinSquad("CODES6") {}
            rule.waitForIdle()
            // The limit of 5 matches the five squads seeded by restore.
            assertEquals("You've reached your squad limit (5). Upgrade to join more.", vm.squadState.error)
            val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
            // A pending purchase and one of an unknown product grant nothing.
            vm.billingRepository.onPurchasesUpdated(ok, listOf(purchase(PremiumTier.PRO.productId, state = 4), purchase("other_product")))
            rule.waitForIdle()
            rule.onNodeWithText("Current plan: Free").assertExists()
            vm.billingRepository.onPurchasesUpdated(ok, listOf(purchase(PremiumTier.STARTER.productId)))
            shows("Current plan: Starter")
            // Starter is stored as 1 in premium_tier, and the view model's tier follows it.
            assertEquals(1L, doc("users/$uid").getLong("premium_tier"))
            assertEquals(PremiumTier.STARTER, vm.authState.premiumTier)
            vm.joinSquad("CODES6") {}
            // Polls Firestore until the user joins s6, which the Starter tier now allows.
            rule.waitUntil(5000) { uid in (doc("squads/s6").get("memberIds") as List<*>) }
        }
    }
}
