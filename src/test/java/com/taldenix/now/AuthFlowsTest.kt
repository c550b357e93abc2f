/*
 * Drives MainActivity's sign-up, log-in and session-restore screens with Compose test actions,
 * then checks Firestore documents, FirebaseAuth's current user and AppCache. Each test calls
 * start, seeds users, squads or sessions straight into Firestore, and launches the activity. It
 * then walks the screens by waiting for a text before it clicks or types. Text matching is by
 * substring, so a label only has to appear somewhere in a node's text. The checks after the
 * scenario closes read the state the flow left in the backend.
 */
package com.taldenix.now

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.taldenix.now.data.local.AppCache
import java.util.concurrent.TimeUnit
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

@RunWith(RobolectricTestRunner::class)
class AuthFlowsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val db get() = FirebaseFirestore.getInstance()
    private val auth get() = FirebaseAuth.getInstance()
    private val ctx get() = TestHost.context

    // The DataStore behind AppCache outlives a test in this JVM: start each test from an empty cache.
    private fun start() = runBlocking { TestHost.start(); AppCache.clear(ctx) }

    /**
     * Checks once and does not wait; callers that must wait for a text use waitFor.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws after 5000 ms, so a text that never appears fails the test here.
     * waitForIdle then lets pending recomposition settle before the next action.
     */
    private fun waitFor(text: String) { rule.waitUntil(5000) { shows(text) }; rule.waitForIdle() }
    /**
     * When several nodes contain the text, the first one gets the click.
     */
    private fun click(text: String) { waitFor(text); rule.onAllNodesWithText(text, substring = true).onFirst().performClick() }
    // An error also shows as a snackbar over the step's button until it times out.
    private fun seeError(text: String) { waitFor(text); rule.mainClock.advanceTimeBy(5000); rule.waitForIdle() }
    /**
     * The page text only shows that the right step is on screen. The value goes into the last
     * editable node, so a step with several fields gets the one drawn last.
     */
    private fun type(page: String, value: String) { waitFor(page); rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(value) }

    /**
     * The code lambda lets a test change the received code before it is typed. By default it
     * passes the code through unchanged.
     */
    private fun enterPhoneAndCode(digits: String, e164: String, code: (String) -> String = { it }) {
        type("Enter your phone number", digits)
        click("Send Code.")
        // The code page's text holds a line break before the full number, so the wait matches only
        // once the step shows the E.164 form, for example +447700900123.
        type("Enter the code sent to\n$e164", code(TestHost.smsCode(e164)))
        click("Verify.")
    }

    /**
     * Creates a phone-auth account and its profile, then signs out, so the app starts signed out
     * and the Log In flow has an existing profile to find.
     */
    private fun seedPhoneUser(phone: String, username: String): String = runBlocking {
        var id = ""
        // No callback is awaited. The next line reads id at once, so this relies on onCodeSent
        // having run by then. Completion and failure are ignored.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(auth).setPhoneNumber(phone).setTimeout(60, TimeUnit.SECONDS)
            .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(e: FirebaseException) {}
                override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) { id = verificationId }
            }).build())
        val uid = auth.signInWithCredential(PhoneAuthProvider.getCredential(id, TestHost.smsCode(phone))).await().user!!.uid
        auth.signOut()
        db.collection("users").document(uid).set(mapOf("username" to username, "name" to "Sam", "phone" to phone)).await()
        uid
    }

    /**
     * Blocks until the document snapshot is read. Callers check exists() or fields on it,
     * including for documents that may be absent.
     */
    private fun doc(path: String) = runBlocking { db.document(path).get().await() }

    @Test fun signUpByPhoneJoinsOfficialSquadAndShowsTutorialOnce() {
        start()
        runBlocking {
            db.collection("users").document("other").set(mapOf("username" to "taken", "email" to "old@now.app")).await()
            // update needs official_now to exist already after start. memberCount starts at 41
            // here, so joining must show 41 members and then store 42.
            db.collection("squads").document("official_now").update(mapOf("memberCount" to 41)).await()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Get Started.")
            // Opens the country picker from the default +1 so the number gets the United Kingdom
            // prefix. 7700900123 then becomes +447700900123.
            click("+1")
            click("United Kingdom")
            enterPhoneAndCode("7700900123", "+447700900123")
            type("Pick a username.", "taken")
            click("Next.")
            seeError("Username is already taken")
            type("Pick a username.", "nova")
            click("Next.")
            type("What's your name?", "Nova Lee")
            click("Next.")
            type("Your email.", "nova@now.app")
            click("Next.")
            click("Got it")
            waitFor("41 members")
            click("Join Now Community.")
            click("Next.")
            click("Next.")
            click("Let's go.")
            waitFor("NOW Official")
            // The tutorial's last button is gone once the squad shows, so the tutorial ran through
            // to the end.
            assertFalse(shows("Let's go."))
        }
        val uid = auth.currentUser!!.uid
        val user = doc("users/$uid")
        assertEquals(listOf("nova", "Nova Lee", "+447700900123", "nova@now.app"),
            listOf("username", "name", "phone", "email").map { user.getString(it) })
        val squad = doc("squads/official_now")
        assertTrue(uid in (squad.get("memberIds") as List<*>))
        // 41 seeded plus the new member gives 42.
        assertEquals(42L, squad.getLong("memberCount"))
        assertTrue(doc("squads/official_now/members/$uid").exists())
        // The tutorial flag is saved, which makes it show only once.
        assertTrue(runBlocking { AppCache.loadHasSeenAppTutorial(ctx) })
    }

    @Test fun signUpErrorsWrongCodeAndUsedEmailThenSquadLater() {
        start()
        runBlocking { db.collection("users").document("other").set(mapOf("username" to "taken", "email" to "old@now.app")).await() }
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Get Started.")
            // Always types a wrong code. When the real code is 000000 it sends 111111, otherwise
            // 000000.
            enterPhoneAndCode("5550001234", "+15550001234") { if (it == "000000") "111111" else "000000" }
            seeError("verification code used to create the phone auth credential is invalid")
            assertTrue(shows("Enter the code sent to"))
            // After the resend, the flow must stay on the code step and not move on to the
            // username step.
            click("Resend code")
            rule.waitForIdle()
            assertTrue(shows("Enter the code sent to"))
            assertFalse(shows("Pick a username."))
            // The right code now comes from smsCode for the same number.
            type("Enter the code sent to", TestHost.smsCode("+15550001234"))
            click("Verify.")
            type("Pick a username.", "nova")
            click("Next.")
            type("What's your name?", "Nova")
            click("Next.")
            // The email belongs to the seeded user other, so this step must refuse it and stay on
            // the email page.
            type("Your email.", "old@now.app")
            click("Next.")
            seeError("Email is already registered")
            assertTrue(shows("Your email."))
            type("Your email.", "nova@now.app")
            click("Next.")
            click("Got it")
            click("Create my own squad later")
            click("Next.")
            click("Next.")
            click("Let's go.")
            waitFor("No squad yet.")
        }
        assertEquals("nova", doc("users/${auth.currentUser!!.uid}").getString("username"))
        // Choosing to create a squad later must leave the official squad without this user.
        assertEquals(emptyList<Any>(), doc("squads/official_now").get("memberIds"))
    }

    @Test fun logInByPhoneShowsTutorialOnlyTheFirstTime() {
        start()
        val uid = seedPhoneUser("+15550002222", "sam")
        // Read before launch so the test knows which session document the log-in should write for
        // this device.
        val device = runBlocking { AppCache.getOrCreateDeviceId(ctx) }
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Log In.")
            enterPhoneAndCode("5550002222", "+15550002222")
            click("Next.")
            click("Next.")
            click("Let's go.")
            waitFor("@sam")
        }
        assertEquals(uid, auth.currentUser!!.uid)
        // Logging in records a session for this device under the user.
        assertTrue(doc("users/$uid/sessions/$device").exists())
        auth.signOut()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Log In.")
            enterPhoneAndCode("5550002222", "+15550002222")
            waitFor("@sam")
            // The second log-in goes straight to the profile, with no tutorial page.
            assertFalse(shows("Your squad."))
        }
    }

    @Test fun logInWithNumberWithoutProfileIsRefusedAndAccountDeleted() {
        start()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Log In.")
            enterPhoneAndCode("5550003333", "+15550003333")
            // A number with no users profile must be refused after the code is verified, and the
            // flow returns to the number step.
            waitFor("No account found for this number. Please sign up first.")
            assertTrue(shows("Send Code."))
        }
        // The auth account made by the verification does not stay signed in.
        assertNull(auth.currentUser)
    }

    /**
     * Returns the user's uid and this device's id. withSession decides whether the app finds a
     * session document for the device at start.
     */
    private fun seedRestoredUser(withSession: Boolean): Pair<String, String> = runBlocking {
        val uid = auth.createUserWithEmailAndPassword("a@b.cd", "secret1").await().user!!.uid
        db.collection("users").document(uid).set(mapOf("username" to "alex", "name" to "Alex")).await()
        val device = AppCache.getOrCreateDeviceId(ctx)
        if (withSession) db.document("users/$uid/sessions/$device").set(mapOf("deviceId" to device)).await()
        db.collection("squads").document("s1").set(mapOf("name" to "Alpha", "inviteCode" to "ALPHA123", "leaderId" to uid,
            "memberIds" to listOf(uid), "memberCount" to 1, "isNsfw" to false, "createdAt" to Timestamp(1000, 0))).await()
        uid to device
    }

    @Test fun restoreRecordsSessionCachesAndSignsOutWhenSessionRevokedWhileRunning() {
        start()
        val (uid, device) = seedRestoredUser(withSession = true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("Alpha")
            // Restoring writes the app's version onto this device's session document.
            assertEquals("1.0.11", doc("users/$uid/sessions/$device").getString("appVersion"))
            runBlocking {
                assertEquals("alex", AppCache.loadUserProfile(ctx).username)
                assertEquals("s1", AppCache.loadCurrentSquad(ctx)?.id)
            }
            // The delete is issued on the activity's thread without awaiting. The app must notice
            // the removed session while running and drop to Get Started.
            scenario.onActivity { db.document("users/$uid/sessions/$device").delete() }
            waitFor("Get Started.")
        }
        assertNull(auth.currentUser)
        // Signing out also clears the cached profile.
        assertNull(runBlocking { AppCache.loadUserProfile(ctx).username })
    }

    @Test fun restoreShowsCachedProfileWhenProfileCannotBeRead() {
        start()
        val (uid, _) = seedRestoredUser(withSession = true)
        // Both the profile and the squad are gone, so nothing for this user can be read from
        // Firestore at start.
        runBlocking { db.document("users/$uid").delete().await(); db.document("squads/s1").delete().await() }
        // The cached profile is the only source left for the username, so @cachedalex must come
        // from AppCache.
        runBlocking { AppCache.saveUserProfile(ctx, "cachedalex", "C", null) }
        ActivityScenario.launch(MainActivity::class.java).use { waitFor("@cachedalex") }
    }

    @Test fun sessionRevokedBeforeStartSignsOut() {
        start()
        val (uid, device) = seedRestoredUser(withSession = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Get Started.")
            assertFalse(shows("Alpha"))
        }
        assertNull(auth.currentUser)
        // Signing out at start does not create a session for this device.
        assertFalse(doc("users/$uid/sessions/$device").exists())
    }
}
