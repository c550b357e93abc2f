/*
 * End-to-end Robolectric tests for posting, viewing, rating, reporting, nudging, excuses and
 * nicknames, driven through MainActivity against Firestore and Firebase Auth. Each test first
 * calls seed, which creates three users and one squad and leaves Alex signed in with a registered
 * device session. Only then does it launch the activity and wait for the squad name. Small helpers
 * wrap Compose test lookups with 8-second waits. Other helpers read the resulting Firestore
 * documents, so the assertions check both what the screen shows and what was written.
 */
package com.taldenix.now

import android.Manifest
import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.taldenix.now.data.local.AppCache
import com.taldenix.now.data.local.AppSettingsPreferences
import com.taldenix.now.data.local.CameraMode
import com.taldenix.now.data.local.OfflineMomentManager
import com.taldenix.now.data.repository.SquadRepository
import com.taldenix.now.domain.model.ModerationCategories
import com.taldenix.now.presentation.NowViewModel
import java.awt.image.BufferedImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 7-12: posting (outside / in-app camera, offline queue), viewing moments, nudge, report, the missed-moment excuse, nickname. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class MomentsFlowsTest {
    /**
     * The rule is empty because ActivityScenario launches the activity itself; the rule only finds
     * and drives that activity's Compose tree.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val db get() = FirebaseFirestore.getInstance()
    private val ctx get() = TestHost.context
    /**
     * Display name to Firebase uid, filled by seed in the order Bob, Cara, Alex; every helper that
     * looks up a name throws if seed has not run.
     */
    private val uid = mutableMapOf<String, String>()
    private val me get() = uid.getValue("Alex")

    /**
     * outsideCamera switches the stored camera mode to EXTERNAL, so each test ends by storing
     * IN_APP again.
     */
    @After fun resetCamera() = runBlocking { AppSettingsPreferences.setCameraMode(ctx, CameraMode.IN_APP) }

    /** Bob, Cara and Alex (signed in on this device) in squad Alpha (s1), led by [leader]. */
    private fun seed(leader: String = "Alex", myMember: Map<String, Any?> = emptyMap(), myUser: Map<String, Any?> = emptyMap()) = runBlocking {
        // The host must be started before any Firebase or system-service call, and online(true)
        // keeps posts from being queued.
        TestHost.start()
        online(true)
        // Static caches outlive a Robolectric test: the view-model factory keeps the first test's Application,
        // FileProvider keeps each authority's roots (the previous test's cache dir).
        for (n in listOf("Bob", "Cara", "Alex")) {
            // Creating an account also signs it in, so Alex, created last, is the current user
            // when session() runs.
            uid[n] = FirebaseAuth.getInstance().createUserWithEmailAndPassword("${n.lowercase()}@now.app", "secret1").await().user!!.uid
            // With Map plus, keys from myUser replace the defaults for Alex only; other users get
            // just username and name.
            db.document("users/${uid[n]}").set(mapOf("username" to n.lowercase(), "name" to n) + if (n == "Alex") myUser else emptyMap()).await()
        }
        // Registers this device's id under the current user's sessions.
        session()
        // memberIds follows the map's insertion order (Bob, Cara, Alex) and memberCount is fixed
        // at 3 to match.
        db.document("squads/s1").set(
            mapOf("name" to "Alpha", "inviteCode" to "ALPHA123", "leaderId" to uid[leader], "memberIds" to uid.values.toList(),
                "memberCount" to 3, "isNsfw" to false, "createdAt" to Timestamp(1000, 0))
        ).await()
        // Every member starts ACTIVE with one required moment; myMember can override any of these
        // fields for Alex, for example banStatus.
        for ((n, id) in uid) db.document("squads/s1/members/$id").set(
            mapOf("userId" to id, "joinedAt" to Timestamp.now(), "streakCount" to 0, "banStatus" to "ACTIVE", "requiredMoments" to 1) +
                if (n == "Alex") myMember else emptyMap()
        ).await()
    }

    /** Robolectric's active network has no capabilities: give it (or take away) internet. */
    private fun online(on: Boolean) = ctx.getSystemService(ConnectivityManager::class.java)!!.let { cm ->
        val caps = ShadowNetworkCapabilities.newInstance().also { if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        // Replaces the capabilities of whatever network is currently active, so it must run after
        // the system service exists.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Writes a sessions document keyed by this device's id under whoever is signed in now, so it
     * must follow each sign-in.
     */
    private suspend fun session() = AppCache.getOrCreateDeviceId(ctx).let {
        db.document("users/${FirebaseAuth.getInstance().currentUser!!.uid}/sessions/$it").set(mapOf("deviceId" to it)).await()
    }

    private fun moment(user: String, caption: String, seenBy: List<String> = emptyList(), ratings: Map<String, Int> = emptyMap(), ago: Long = 0) =
        runBlocking {
            // capturedAt and createdAt share one timestamp, backdated by ago milliseconds; for
            // example, 60_000 makes the moment one minute older and puts it before a later one.
            val at = Timestamp(Date(System.currentTimeMillis() - ago))
            // seenBy names and rating keys are turned into uids; an unknown name throws. The
            // returned value is the generated document id.
            db.collection("squads/s1/moments").add(
                mapOf("userId" to uid.getValue(user), "photoUrl" to "", "caption" to caption, "capturedAt" to at, "createdAt" to at,
                    "seenBy" to seenBy.map(uid::getValue), "ratings" to ratings.mapKeys { uid.getValue(it.key) })
            ).await().id
        }

    /**
     * Waiting for the squad name makes sure the home screen has loaded from Firestore before the
     * test goes on.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { waitFor("Alpha") }
    private fun shows(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String) { rule.waitUntil(8000) { shows(t) }; rule.waitForIdle() }
    /**
     * The idle wait runs inside the condition, so each poll sees recompositions caused by
     * Firestore callbacks that arrived meanwhile.
     */
    private fun waitUntil(cond: () -> Boolean) = rule.waitUntil(8000) { rule.waitForIdle(); cond() }
    /**
     * Waits for the text before clicking, then clicks the first match in tree order.
     */
    private fun click(t: String, sub: Boolean = false) { waitFor(t); rule.onAllNodesWithText(t, sub).onFirst().performClick(); rule.waitForIdle() }
    /**
     * Always fills the first editable field on screen.
     */
    private fun type(v: String) { rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(v); rule.waitForIdle() }
    private fun doc(path: String) = runBlocking { db.document(path).get().await() }
    private fun seenBy(moment: String) = doc("squads/s1/moments/$moment").get("seenBy") as List<*>
    private fun requests(type: String) = runBlocking { db.collection("notification_requests").whereEqualTo("type", type).get().await().documents }
    private fun moments() = runBlocking { db.collection("squads/s1/moments").get().await().documents }
    /**
     * Taps at fraction x of the width and 40% of the height; 0.8 lands on the right side, which
     * the viewer treats as "next".
     */
    private fun tap(x: Float) = rule.onRoot().performTouchInput { click(Offset(width * x, height * 0.4f)) }.also { rule.waitForIdle() }
    /**
     * Drags from 60% to 20% of the height over 300 ms.
     */
    private fun swipeUp() = rule.onRoot().performTouchInput {
        swipe(Offset(width / 2f, height * 0.6f), Offset(width / 2f, height * 0.2f), 300)
    }.also { rule.waitForIdle() }

    /** Answers the outside camera's TakePicture intent as a camera app would: a JPEG written to EXTRA_OUTPUT, or cancelled. */
    private fun answerCamera(scenario: ActivityScenario<MainActivity>, ok: Boolean) = scenario.onActivity { a ->
        val started = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
        @Suppress("DEPRECATION") val out = started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("${a.packageName}.fileprovider", out.authority)
        // FileProvider's cache-path "camera_moments" maps the uri's first segment onto cacheDir/camera_moments.
        if (ok) assertTrue(ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", java.io.File(a.cacheDir, out.path!!)))
        // The result carries no data intent; the app has to read the picture from the file it gave
        // as EXTRA_OUTPUT.
        shadowOf(a).receiveResult(started, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }.also { rule.waitForIdle() }

    /** Opens the camera by "POST NOW" with the outside camera set (the setting loads in the background at start). */
    private fun outsideCamera(scenario: ActivityScenario<MainActivity>) {
        // Storing EXTERNAL alone would not reach the running screen, so the activity's
        // NowViewModel reloads its settings before POST NOW is clicked.
        scenario.onActivity { a -> runBlocking { AppSettingsPreferences.setCameraMode(a, CameraMode.EXTERNAL); ViewModelProvider(a)[NowViewModel::class.java].loadAppSettings() } }
        click("POST NOW")
        waitFor("OUTSIDE CAMERA")
    }

    /**
     * Opens the outside camera, supplies a real JPEG, then captions and posts it.
     */
    private fun shoot(scenario: ActivityScenario<MainActivity>, caption: String) {
        click("Open Camera", sub = true)
        answerCamera(scenario, ok = true)
        waitFor("POST IT")
        type(caption)
        click("POST IT")
    }

    @Test fun outsideCameraPostsAMomentAndACancelledShotPostsNothing() {
        seed()
        launch().use { scenario ->
            outsideCamera(scenario)
            click("Open Camera", sub = true)
            // A cancelled shot leaves the user on the camera choice screen and writes no moment.
            answerCamera(scenario, ok = false)
            rule.onNodeWithText("OUTSIDE CAMERA").assertExists()
            assertTrue(moments().isEmpty())

            shoot(scenario, "sunset run")
            waitFor("MOMENT POSTED!")
            val m = moments().single()
            assertEquals(me, m.getString("userId"))
            assertEquals("sunset run", m.getString("caption"))
            // The photo is stored inline in the document as a base64 JPEG data URI rather than as
            // a link.
            assertTrue(m.getString("photoUrl")!!.startsWith("data:image/jpeg;base64,/9j/"))
            // One post against the seeded requiredMoments of 1 gives the 1/1 count.
            waitFor("Posted · 1/1 today")
        }
    }

    @Test fun offlinePostIsQueuedThenTheSyncWorkerUploadsIt() {
        seed()
        launch().use { scenario ->
            online(false)
            outsideCamera(scenario)
            shoot(scenario, "no signal")
            waitFor("Moment Queued Offline")
            assertTrue(moments().isEmpty())
            assertEquals("no signal", OfflineMomentManager.getQueuedMoments(ctx).single().caption)

            online(true)
            // The sync is enqueued as unique work whose constraints WorkManager's test driver
            // keeps unmet until this call, so the upload happens only here.
            WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("OfflineMomentSyncWork").get()
                .forEach { WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(it.id) }
            // The moment must appear remotely and the local queue must empty; checking both makes
            // sure the worker finished rather than only started.
            waitUntil { moments().isNotEmpty() && !OfflineMomentManager.hasQueuedMoments(ctx) }
            assertEquals("no signal", moments().single().getString("caption"))
        }
    }

    @Test fun inAppCameraAsksForThePermissionThenCameraXFindsNoCamera() {
        seed()
        launch().use { scenario ->
            outsideCamera(scenario)
            // The in-app camera is chosen for this one shot only; the stored EXTERNAL setting
            // stays as it is.
            click("Use In-App Camera Instead", sub = true)
            click("Use In-App Camera (This Time)")
            waitFor("Camera access is needed")
            @Suppress("DEPRECATION") scenario.onActivity { a ->
                val req = shadowOf(a).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.CAMERA), req.requestedPermissions.toList())
                // Feeding the result straight into the activity stands in for the system
                // permission dialog; the denial keeps the rationale text on screen.
                a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(-1))
            }
            rule.waitForIdle()
            rule.onNodeWithText("Camera access is needed", substring = true).assertExists()
            // The grant goes to the application shadow so that the app's next permission check
            // passes.
            shadowOf(ctx as Application).grantPermissions(Manifest.permission.CAMERA)
            click("Grant Permission")
            rule.onNodeWithContentDescription("Switch Camera").assertExists()
            fun logged(t: String) = ShadowLog.getLogsForTag("CameraScreen").any { t in it.msg }
            // Robolectric provides no camera hardware, so CameraX binding fails and is logged
            // under the CameraScreen tag.
            waitUntil { logged("Camera binding failed") }
            // The shutter (80 dp, 48 dp above the bottom): the unbound capture reports its error.
            rule.onRoot().performTouchInput { click(Offset(centerX, bottom - 88.dp.toPx())) }
            waitUntil { logged("Photo capture failed") }
            // Switching camera after the failure must not crash the screen.
            rule.onNodeWithContentDescription("Switch Camera").performClick()
            rule.waitForIdle()
        }
    }

    @Test fun viewingMarksSeenRatesReportsAScreenshotAndListsOwnViewers() {
        seed()
        // first is a minute older, so the viewer opens on it and second comes next.
        val first = moment("Bob", "first light", ago = 60_000)
        val second = moment("Bob", "second wind")
        val mine = moment("Alex", "my view", seenBy = listOf("Bob"), ratings = mapOf("Bob" to 5))
        launch().use { scenario ->
            click("Bob")
            waitFor("first light")
            // Opening a moment adds the viewer's uid to its seenBy list.
            waitUntil { me in seenBy(first) }
            swipeUp()
            waitFor("Rate this moment")
            rule.onNodeWithContentDescription("Rate 4").performClick()
            // Firestore gives numbers back as Long, hence 4L.
            waitUntil { doc("squads/s1/moments/$first").get("ratings") == mapOf(me to 4L) }
            click("Done")
            waitFor("Your rating: 4")
            tap(0.8f)
            waitFor("second wind")
            waitUntil { me in seenBy(second) }

            fun screenshot() = scenario.onActivity { a ->
                val handler = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler").apply { isAccessible = true }.get(a)!!
                val observer = handler.javaClass.getDeclaredField("mObserver").apply { isAccessible = true }.get(handler)!!
                observer.javaClass.methods.first { it.name == "onScreenCaptured" }.invoke(observer)
            }
            screenshot()
            waitFor("Screenshot detected. bob will be told.")
            waitUntil { requests("screenshot_warning").isNotEmpty() }
            requests("screenshot_warning").single().let {
                // The warning request names the moment's author as target, the viewer as sender,
                // and the moment on screen.
                assertEquals(listOf(uid["Bob"], me, second), listOf(it.getString("targetUserId"), it.getString("senderId"), it.getString("momentId")))
            }
            tap(0.8f) // past the last moment the viewer closes
            rule.waitUntil(5000) { !shows("second wind") }

            click("Alex")
            waitFor("my view")
            screenshot()
            rule.waitForIdle()
            // A screenshot of one's own moment gives no warning.
            assertFalse(shows("Screenshot detected"))
            click("Viewers (1)")
            waitFor("Seen by")
            // The lowest "Bob" / "Cara" are the list's rows (the home's rows lie behind the panel).
            fun top(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().maxOf { it.boundsInRoot.top }
            // Sorting the expected labels by their on-screen top must leave them unchanged, which
            // proves the panel lists Bob with his rating 5, then the not-seen heading, then Cara.
            assertEquals(listOf("Seen by", "Bob", "5", "Not seen yet", "Cara"), listOf("Seen by", "Bob", "5", "Not seen yet", "Cara").sortedBy(::top))
            // The owner viewing their own moment is not added to seenBy.
            assertEquals(listOf(uid["Bob"]), seenBy(mine))
        }
    }

    @Test fun excuseIsSubmittedThenApprovedByTheMajorityOfTheOthers() {
        // The global ban is set to end 20 hours from now.
        val banEnd = Timestamp(Date(System.currentTimeMillis() + 20 * 3600_000L))
        // Alex starts BANNED with s1 in missedSquads, which makes the app ask for an excuse at
        // launch.
        seed(myMember = mapOf("banStatus" to "BANNED", "joinedAt" to Timestamp(1000, 0)), myUser = mapOf("missedSquads" to listOf("s1"), "globalBanEndTime" to banEnd))
        launch().use {
            waitFor("Why did you miss the moment?")
            type("flat tire")
            click("Submit")
            waitUntil { !shows("Submit Excuse") }
            // Submitting stores the text and moves the member from BANNED to PENDING_EXCUSE.
            assertEquals(listOf("flat tire", "PENDING_EXCUSE"), doc("squads/s1/members/$me").let { listOf(it.getString("excuseText"), it.getString("banStatus")) })
        }
        // Bob's vote alone (1 of the 2 needed of 2 voters) decides nothing.
        runBlocking { SquadRepository().voteOnExcuse("s1", me, uid.getValue("Bob"), true).getOrThrow() }
        assertEquals("PENDING_EXCUSE", doc("squads/s1/members/$me").getString("banStatus"))

        runBlocking {
            FirebaseAuth.getInstance().signInWithEmailAndPassword("cara@now.app", "secret1").await()
            // The local cache is cleared so that the app loads Cara's data rather than Alex's;
            // session() then registers the device for Cara.
            AppCache.clear(ctx)
            session()
        }
        launch().use {
            waitFor("Alex missed the moment")
            rule.onNodeWithText("\"flat tire\"").assertExists()
            click("Approve")
            waitUntil { !shows("Alex missed the moment") }
            doc("squads/s1/members/$me").let {
                // Both votes are kept, and the majority of the other members flips the status to
                // EXCUSE_ACCEPTED.
                assertEquals(mapOf(uid["Bob"] to true, uid["Cara"] to true), it.get("excuseVotes"))
                assertEquals("EXCUSE_ACCEPTED", it.getString("banStatus"))
            }
            // Acceptance also clears the user-level ban: missedSquads is emptied and
            // globalBanEndTime is removed.
            doc("users/$me").let { assertEquals(emptyList<String>(), it.get("missedSquads")); assertEquals(null, it.get("globalBanEndTime")) }
        }
    }

    @Test fun nudgeIsSentOnceWithinFiveMinutes() {
        // Bob leads, so Alex sees a member without the leader's controls.
        seed(leader = "Bob")
        launch().use {
            click("Bob")
            rule.onNodeWithText("Required moments").assertDoesNotExist() // leader only
            click("Nudge")
            waitFor("Nudged. Next nudge in 5 min.")
            // The second tap falls within the five-minute cooldown, so exactly one nudge request
            // is written.
            click("Nudge")
            waitUntil { requests("nudge").isNotEmpty() }
            requests("nudge").single().let { assertEquals(listOf(uid["Bob"], me, "s1"), listOf(it.getString("targetUserId"), it.getString("senderId"), it.getString("squadId"))) }
        }
    }

    @Test fun reportNamesCategoryDetailsAndTheLatestMoment() {
        seed()
        // Two posts against one required moment give the 2/1 count.
        moment("Bob", "old", ago = 60_000)
        val latest = moment("Bob", "new")
        launch().use {
            waitFor("Posted · 2/1 today")
            // Bob posted, so his row comes first and opens his moments; the actions are behind its menu icon.
            rule.onAllNodesWithContentDescription("Member actions").onFirst().performClick()
            click("Report")
            waitFor("Report bob")
            click(ModerationCategories.HARASSMENT)
            type("mean comments under every post")
            click("Submit Report")
            waitFor("Report submitted.")
            val r = runBlocking { db.collection("reports").get().await().documents }.single()
            // The report targets Bob's newest moment, and the fields are read in the same order as
            // the expected list.
            assertEquals(listOf(uid["Bob"], me, "s1", ModerationCategories.HARASSMENT, "mean comments under every post", latest, "PENDING"),
                listOf("reportedUserId", "reporterId", "squadId", "category", "details", "targetContentId", "status").map(r::getString))
        }
    }

    /**
     * Alex is the default leader, so the leader controls for other members are shown.
     */
    @Test fun leaderSetsRequiredMomentsAndA24hNickname() {
        seed()
        launch().use {
            click("Bob")
            // Two steps up from the seeded 1 gives 3 required moments.
            repeat(2) { rule.onNodeWithContentDescription("More moments").performClick() }
            click("Done")
            waitFor("Not posted yet · 0/3 today")
            assertEquals(3L, doc("squads/s1/members/${uid["Bob"]}").getLong("requiredMoments"))

            click("Bob")
            click("Set 24h Nickname")
            type("Bobby")
            click("Save")
            waitFor("Bobby")
            rule.onNodeWithText("24h").assertExists()
            doc("squads/s1/members/${uid["Bob"]}").let {
                assertEquals("Bobby", it.getString("nickname"))
                // nicknameDate is today's date as yyyy-MM-dd in the default time zone.
                assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), it.getString("nicknameDate"))
            }
        }
    }
}
