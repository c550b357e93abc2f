/*
 * Checks where MainActivity opens after TestHost.start under Robolectric. A fresh start shows the
 * Get Started and Log In choices. A user who has a profile, a session for this device and a squad
 * opens on that squad's home.
 */
package com.taldenix.now

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.taldenix.now.data.local.AppCache
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The rule starts no activity itself, so each test launches MainActivity through
     * ActivityScenario and the rule only finds and waits on its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun newUserOpensOnGetStarted() {
        TestHost.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Get Started.").assertExists()
            rule.onNodeWithText("Log In.").assertExists()
        }
    }

    @Test fun restoredUserOpensOnSquadHome() = runBlocking {
        TestHost.start()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("a@b.cd", "secret1").await().user!!.uid
        val db = FirebaseFirestore.getInstance()
        db.collection("users").document(uid).set(mapOf("username" to "alex", "name" to "Alex")).await()
        val device = AppCache.getOrCreateDeviceId(TestHost.context)
        // The session document is keyed by this device's id from AppCache, so the launched app
        // finds a session for the device it runs on.
        db.collection("users").document(uid).collection("sessions").document(device).set(mapOf("deviceId" to device)).await()
        db.collection("squads").document("s1").set(
            mapOf("name" to "Alpha", "inviteCode" to "ALPHA123", "leaderId" to uid, "memberIds" to listOf(uid),
                "memberCount" to 1, "isNsfw" to false, "createdAt" to Timestamp(1000, 0))
        ).await()
        ActivityScenario.launch(MainActivity::class.java).use {
            // waitUntil throws if no node reads Alpha within 5000 ms, which fails the test.
            rule.waitUntil(5000) { rule.onAllNodesWithText("Alpha").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
