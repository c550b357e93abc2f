/*
 * Drives MainActivity under Robolectric with a Compose test rule, and checks the account flows
 * against Firebase Auth and Firestore. Each test first calls seed() to start TestHost, create and
 * sign in the user, register this device's session and build squad s1 with two members. Then
 * launch() opens the activity and waits for the squad name. UI steps go through small helpers that
 * poll the semantics tree with timeouts, while assertions read Firestore documents and DataStore
 * preferences directly. Those DataStores persist between tests in one process, so resetSettings
 * restores them after every test.
 */
package com.taldenix.now

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.taldenix.now.core.notification.NowFirebaseMessagingService
import com.taldenix.now.core.util.MediaCompressor
import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.local.AppSettingsPreferences
import com.taldenix.now.data.local.CameraMode
import com.taldenix.now.data.local.NotificationPreferences
import com.taldenix.now.data.local.PrivacyPreferences
import com.taldenix.now.presentation.NowViewModel
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 14-17: account center, sessions, app settings and notifications, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding for the avatar
class AccountFlowsTest {
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches and starts
     * none itself, so rule queries only work after launch().
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Getters, not stored values: each access calls getInstance() anew instead of keeping an
     * instance from construction time.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val ctx get() = TestHost.context
    /**
     * Set only by seed(); a test that skips seed() and reads uid or device throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var uid: String
    private lateinit var device: String

    // The DataStores outlive a test under Robolectric: put the settings back for the next ones.
    @After fun resetSettings() = runBlocking {
        // Restores in-app camera, default NotificationPreferences, app lock off and no protected
        // squads, which the settings and notification tests change and later tests would otherwise
        // inherit.
        AppSettingsPreferences.setCameraMode(ctx, CameraMode.IN_APP)
        AppSettingsPreferences.setNotificationPreferences(ctx, NotificationPreferences())
        PrivacyPreferences.setAppLock(ctx, false)
        PrivacyPreferences.setProtectedSquads(ctx, emptySet())
    }

    /** Alex (signed in, this device's session) leads squad Alpha with Bob. */
    private fun seed() = runBlocking {
        TestHost.start()
        // bob1 has only a profile document and is never an Auth user; its username bob is the one
        // the edit-profile test tries to take.
        db.document("users/bob1").set(mapOf("username" to "bob", "name" to "Bob")).await()
        // Creating the account also signs it in, so MainActivity opens on the squad home; uid
        // comes from Auth, not from a fixed value.
        uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("a@b.cd", "secret1").await().user!!.uid
        // notificationsEnabled starts true; the notification test later waits for it to become
        // false.
        db.document("users/$uid").set(mapOf("username" to "alex", "name" to "Alex", "notificationsEnabled" to true)).await()
        // The session id is this install's device id; the tests expect this session to be marked
        // ACTIVE and to survive logging out all other devices.
        device = AppCache.getOrCreateDeviceId(ctx)
        db.document("users/$uid/sessions/$device").set(mapOf("deviceId" to device)).await()
        // memberIds and memberCount (2) start consistent, so the delete test can check that both
        // shrink to bob1 and 1.
        db.document("squads/s1").set(
            mapOf("name" to "Alpha", "inviteCode" to "ALPHA123", "leaderId" to uid, "memberIds" to listOf(uid, "bob1"),
                "memberCount" to 2, "isNsfw" to false, "createdAt" to Timestamp(1000, 0))
        ).await()
        // One member subdocument per id in memberIds; the delete test expects the signed-in user's
        // to be removed.
        for (m in listOf(uid, "bob1")) db.document("squads/s1/members/$m").set(mapOf("userId" to m, "banStatus" to "ACTIVE", "joinedAt" to Timestamp.now())).await()
    }

    /**
     * Returns only once the squad name is on screen; callers wrap the scenario in use so it closes
     * at the end of the test.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { waitText("Alpha") }
    /**
     * Waits up to 5 s for at least one node whose text matches t exactly; waitUntil throws a
     * timeout error if none appears.
     */
    private fun waitText(t: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /** Waits for [cond], running the main looper meanwhile (view-model and DataStore work continues there). */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(10000) { rule.waitForIdle(); cond() }
    /**
     * The opposite of waitText: returns once no node shows t, and fails after 5 s.
     */
    private fun gone(t: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }
    private fun click(t: String) = rule.onNodeWithText(t).performClick()
    /** The switch of the settings row [label]: the first one after that label in the screen's order. */
    private fun switch(label: String): SemanticsNodeInteraction {
        // One query matching either the label or any toggleable keeps both kinds in a single list
        // in semantics-tree order.
        val nodes = rule.onAllNodes(hasText(label) or isToggleable()).fetchSemanticsNodes()
        // Counts the switches before the label. Example: for [Nudges label, switch A,
        // Notifications label, switch B] and the label Notifications, indexOfFirst gives 2 and one
        // switch precedes it, so index 1 (B) is used. An absent label gives -1, and take(-1)
        // throws.
        val before = nodes.take(nodes.indexOfFirst { hasText(label).matches(it) }).count { isToggleable().matches(it) }
        // Indexes the toggleables alone; performScrollTo brings the switch into view before it is
        // clicked or asserted.
        return rule.onAllNodes(isToggleable())[before].performScrollTo()
    }
    /**
     * Blocking read straight from Firestore, bypassing the UI, for assertions on stored state.
     */
    private fun doc(path: String) = runBlocking { db.document(path).get().await() }
    /**
     * Every session document id of the signed-in user, as a set so that order does not matter.
     */
    private fun sessionIds() = runBlocking { db.collection("users/$uid/sessions").get().await().documents.map { it.id }.toSet() }

    /** From the squad home's account entry into the account center, then [entry]. */
    private fun account(entry: String) {
        // Finds the account entry by content description, and waits for the entry text so the
        // screen change has finished before the click.
        rule.onNodeWithContentDescription("Account").performClick()
        waitText(entry)
        click(entry)
    }

    /**
     * Saving another user's username fails and writes nothing, while keeping one's own succeeds.
     * Then the photo picker rejects a non-image and stores a downscaled image.
     */
    @Test fun editProfileRefusesTakenUsernameSavesAndChangesAvatar() {
        seed()
        launch().use { scenario ->
            account("Edit Profile")
            waitText("EDIT PROFILE")
            // The username field is found by its current text alex and given bob1's username.
            rule.onNodeWithText("alex").performTextReplacement("bob")
            rule.onNodeWithContentDescription("Save").performClick()
            waitText("Username already taken")
            // The refusal leaves the stored username unchanged.
            assertEquals("alex", doc("users/$uid").getString("username"))

            // Keeping one's own username is no clash.
            rule.onNodeWithText("bob").performTextReplacement("alex")
            // Matches the name field by Alex; text matching is case-sensitive by default, so this
            // does not hit the username field alex.
            rule.onNodeWithText("Alex").performTextReplacement("Alexandra")
            rule.onNodeWithContentDescription("Save").performClick()
            // The test takes @alex as the sign that the save succeeded and the account screen is
            // back.
            waitText("@alex")
            rule.onNodeWithText("Alexandra").assertExists()
            click("Edit Profile")
            rule.onNodeWithText("alex").performTextReplacement("alexa")
            rule.onNodeWithContentDescription("Save").performClick()
            waitText("@alexa")
            assertEquals(listOf("alexa", "Alexandra"), doc("users/$uid").let { listOf(it.getString("username"), it.getString("name")) })

            click("Edit Profile")
            // Clicks Change Photo, then answers the activity-for-result intent the app just
            // started with RESULT_OK and a file Uri, as a picker would.
            fun pick(file: File) {
                rule.onNodeWithContentDescription("Change Photo").performClick()
                scenario.onActivity { a ->
                    val s = shadowOf(a)
                    // nextStartedActivityForResult takes the recorded start, and receiveResult
                    // delivers the result to the callback registered for that intent.
                    s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
            }
            // A text file cannot be decoded, so the app shows the compression error and stores no
            // avatar.
            pick(File(ctx.cacheDir, "notes.txt").apply { writeText("not an image") })
            waitText("Failed to compress avatar image")
            // An 800x600 RGB PNG: the longer side, 800, is what the 400 px bound checked below
            // halves.
            pick(File(ctx.cacheDir, "avatar.png").also { ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", it) })
            // The compression and write happen asynchronously, so this polls while the main looper
            // runs.
            waitFor { doc("users/$uid").getString("avatarUrl") != null }
            val url = doc("users/$uid").getString("avatarUrl")!!
            // The avatar is kept inline in the user document as a data URI.
            assertTrue(url.startsWith(MediaCompressor.DATA_URI_PREFIX))
            // The app's Coil loader (set by MainActivity) shows it, scaled to 400 px on the longer side.
            val load = Coil.imageLoader(ctx).enqueue(ImageRequest.Builder(ctx).data(url).build())
            waitFor { load.job.isCompleted }
            val result = runBlocking { load.job.await() }
            assertTrue(result.toString(), result is SuccessResult)
            // A width of 400 from an 800-wide source confirms the downscale; with the aspect ratio
            // kept, the height would be 300.
            assertEquals(400, result.drawable!!.intrinsicWidth)
        }
    }

    /**
     * Log Out must sign out of Auth and delete only this device's session document.
     */
    @Test fun logOutReturnsToGetStartedAndDropsThisDevicesSession() {
        seed()
        launch().use {
            account("Log Out")
            waitText("Get Started.")
            assertNull(FirebaseAuth.getInstance().currentUser)
            assertFalse(device in sessionIds())
        }
    }

    /**
     * Deleting removes the user document, every session and the membership, and updates the
     * squad's member list and count from 2 to 1.
     */
    @Test fun deleteAccountRemovesTheUsersDocumentsAndReturnsToGetStarted() {
        seed()
        launch().use {
            account("Delete Account")
            click("Delete")
            waitText("Get Started.")
            assertNull(FirebaseAuth.getInstance().currentUser)
            assertFalse(doc("users/$uid").exists())
            assertTrue(sessionIds().isEmpty())
            assertFalse(doc("squads/s1/members/$uid").exists())
            // getLong returns a Long, hence the 1L.
            doc("squads/s1").let { assertEquals(listOf("bob1"), it.get("memberIds")); assertEquals(1L, it.getLong("memberCount")) }
        }
    }

    /**
     * Two other sessions are seeded with lastActive at 2000 s and 1000 s; d3 has no location.
     */
    @Test fun whereLoggedInListsSessionsLogsOutOneThenAllOthers() {
        seed()
        runBlocking {
            // Device names are stored as model codes; the screen is expected to show them under
            // expanded names, which the test waits for instead.
            db.document("users/$uid/sessions/d2").set(
                mapOf("deviceId" to "d2", "deviceName" to "samsung SM-S928B", "location" to "Berlin", "lastActive" to Timestamp(2000, 0))
            ).await()
            db.document("users/$uid/sessions/d3").set(mapOf("deviceId" to "d3", "deviceName" to "Pixel 7", "lastActive" to Timestamp(1000, 0))).await()
        }
        launch().use {
            account("Where You're Logged In")
            waitText("Samsung Galaxy S24 Ultra")
            // ACTIVE marks this device's own session, which was seeded without a name or
            // lastActive.
            rule.onNodeWithText("ACTIVE").assertExists()
            rule.onNodeWithText("Google Pixel 7").assertExists()
            // Index 0 is d2 because the list is expected newest first: lastActive 2000 > 1000.
            rule.onAllNodesWithText("Log Out")[0].performClick() // the newest other device, d2
            // The dialog's confirming Log Out, told apart from the row buttons by its dialog
            // ancestor.
            rule.onNode(hasText("Log Out") and hasAnyAncestor(isDialog())).performClick()
            gone("Samsung Galaxy S24 Ultra")
            // Only d2's document is gone; this device and d3 remain.
            assertEquals(setOf(device, "d3"), sessionIds())

            click("Log Out All Other Devices")
            // Log Out All confirms; afterwards only this device's session is left.
            click("Log Out All")
            waitText("No other active login sessions.")
            assertEquals(setOf(device), sessionIds())
        }
    }

    /**
     * Changes four settings, waits until they are persisted, then relaunches to check that they
     * reload and that app lock gates the app.
     */
    @Test fun settingsPersistAcrossRelaunchAndAppLockAsksToUnlock() {
        seed()
        // The key name must match the one NowViewModel uses. Setting it true first lets the test
        // see the button reset it to false.
        val hintSeen = booleanPreferencesKey("squad_swipe_hint_seen")
        runBlocking { swipeHintStore().edit { it[hintSeen] = true } }
        launch().use {
            account("App Settings")
            waitText("Outside Camera")
            click("Outside Camera")
            // Protecting Alpha stores the squad id s1, not its name, in the protected set.
            switch("Protect Alpha").performClick()
            click("Show Swipe Hint Again")
            switch("App Lock").performClick()
            // Settings are written asynchronously, so all four values are polled together before
            // the first activity closes.
            waitFor {
                runBlocking {
                    AppSettingsPreferences.getCameraMode(ctx) == CameraMode.EXTERNAL && PrivacyPreferences.getAppLock(ctx) &&
                        PrivacyPreferences.getProtectedSquads(ctx) == setOf("s1") && swipeHintStore().data.first()[hintSeen] == false
                }
            }
        }
        // The relaunch reads only persisted state; with app lock on, it shows App Locked and an
        // Unlock button.
        launch().use {
            waitText("Unlock")
            rule.onNodeWithText("App Locked").assertExists()
            click("Unlock")
            gone("App Locked")
            account("App Settings")
            waitText("Outside Camera")
            // The selected camera option is the selectable node under the Outside Camera text.
            rule.onNode(isSelectable() and hasAnyAncestor(hasText("Outside Camera"))).assertIsSelected()
            switch("App Lock").assertIsOn()
            switch("Protect Alpha").assertIsOn()
        }
    }

    /**
     * Each notification request in Firestore should post one local notification titled by its
     * type, unless the preferences turn that type or all notifications off.
     */
    @Test fun notificationRequestsBecomeLocalNotificationsByTypeAndPreference() {
        seed()
        // Robolectric's shadow records every posted notification, so shown() can list (title,
        // text) pairs.
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        fun shown() = nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to
            it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        // Every request targets the signed-in user, comes from bob1 in squad s1 and starts
        // unprocessed.
        fun fields(type: String) = mapOf("targetUserId" to uid, "senderId" to "bob1", "type" to type, "squadId" to "s1",
            "timestamp" to Timestamp.now(), "processed" to false)
        fun request(type: String, extra: Map<String, Any?> = emptyMap()) = runBlocking {
            db.collection("notification_requests").add(fields(type) + extra).await()
        }
        launch().use {
            // Three requests arriving together (one transaction): none may replace another.
            runBlocking {
                // Each document() call makes a new random id, so the three writes are distinct
                // documents committed at once.
                db.runTransaction { t ->
                    listOf("nudge" to null, "member_joined" to null, "moment_rated" to 8).forEach { (type, score) ->
                        t.set(db.collection("notification_requests").document(), fields(type) + ("score" to score))
                    }
                }.await()
            }
            waitFor { shown().size == 3 }
            // The rated text carries the score (8/10); the nudge and join texts use bob1's
            // username and the squad name.
            assertEquals(
                setOf("Squad Nudge" to "bob nudged you to post your moment in Alpha.", "New Member in Alpha" to "bob just joined the squad.",
                    "Moment Rated" to "Someone rated your moment 8/10 in Alpha."),
                shown().toSet()
            )

            account("App Settings")
            waitText("Nudges")
            // Turns off nudge notifications only.
            switch("Nudges").performClick()
            // With nudges off, the nudge request is dropped and only new_login adds a
            // notification, so the count goes from 3 to 4; new_login carries no squad.
            request("nudge"); request("new_login", mapOf("squadId" to null, "deviceName" to "Pixel 7", "location" to "Berlin"))
            waitFor { shown().size == 4 }
            assertTrue(("New Login Detected" to "Pixel 7 logged into your account near Berlin.") in shown())
            // Still one Squad Nudge: the one from the first batch.
            assertEquals(1, shown().count { it.first == "Squad Nudge" })

            // With the master switch off, every later request is dropped whatever its type.
            switch("Notifications").performClick()
            request("moment_rated")
            rule.waitForIdle()
            // The count staying at 4 after idle shows the request was suppressed.
            assertEquals(4, shown().size)
            // The master switch also writes notificationsEnabled false to the user document, and
            // the stored preferences must show both the master and the nudge flags off.
            waitFor {
                doc("users/$uid").getBoolean("notificationsEnabled") == false && runBlocking { AppSettingsPreferences.getNotificationPreferences(ctx) == NotificationPreferences(enabled = false, nudges = false) }
            }
        }
    }

    /**
     * Runs the messaging service with no activity; onNewToken is expected to save the token on the
     * signed-in user's document.
     */
    @Test fun newFcmTokenIsStoredOnTheSignedInUser() {
        seed()
        Robolectric.buildService(NowFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        // With no activity and no compose host, the test polls Firestore itself, every 20 ms for
        // up to 5 s.
        val end = System.currentTimeMillis() + 5000
        while (doc("users/$uid").getString("fcmToken") == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("token-1", doc("users/$uid").getString("fcmToken"))
    }

    /** NowViewModel's own DataStore of the swipe hint (a second one for the same file is not allowed). */
    @Suppress("UNCHECKED_CAST")
    private fun swipeHintStore() = NowViewModel.Companion::class.java.getDeclaredMethod("getSquadSwipeHintSeenDataStore", Context::class.java)
        .apply { isAccessible = true }.invoke(NowViewModel.Companion, ctx) as DataStore<Preferences>
}
