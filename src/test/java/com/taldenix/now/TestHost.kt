package com.taldenix.now

import android.content.Context
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.taldenix.now.data.local.AppCache
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLog

/**
 * Does under Robolectric what the device's host does before MainActivity starts: FirebaseApp from
 * the resource strings and WorkManager (their manifest content providers don't run here). Also
 * empties the Firestore and Auth stand-ins and the app's cache, so each test starts from the seed data.
 */
object TestHost {
    /**
     * A getter, so each read returns the current test's application instead of one captured when
     * the object was first loaded.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun start() {
        // Cleared first so that SMS codes logged by earlier tests can't be matched by smsCode.
        ShadowLog.clear()
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        // SynchronousExecutor runs WorkManager's internal tasks on the calling thread instead of a
        // background pool, and DEBUG level sends WorkManager's messages to ShadowLog.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build()
        )
        // Both are process-wide singletons, so their data is wiped rather than replaced with new
        // instances.
        FirebaseFirestore.getInstance().clearForTests()
        FirebaseAuth.getInstance().clearForTests()
        // runBlocking waits until the cache is empty before the test goes on.
        runBlocking { AppCache.clear(context) }
        // A new process each test: AndroidX keeps the first test's Application in its view-model
        // factory, and FileProvider the first test's cache folder, in static fields.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** The SMS code the Auth stand-in logged for [phone] (as the real service would text it). */
    fun smsCode(phone: String): String =
        ShadowLog.getLogsForTag("FirebaseAuthStandIn").last { phone in it.msg }.msg.takeLast(6)
}
