/*
 * Drives the home-screen widget end to end under Robolectric. Each test seeds the stores through
 * TestHost, binds the widget through the shadow AppWidgetManager, sends the update broadcast and
 * polls the rendered view until an expected text appears. texts flattens a view tree into its
 * TextView strings for matching, and clickables collects views with click listeners so a test can
 * tap one. The tests cover the signed-out prompt, today's moment in the first squad with the tap
 * opening MainActivity, and a day-old moment being left out.
 */
package com.taldenix.now

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.taldenix.now.core.widget.NowWidgetReceiver
import com.taldenix.now.data.repository.SquadRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val ctx get() = TestHost.context
    /**
     * Kept in the companion so the counter carries over from one test to the next instead of
     * restarting.
     */
    private companion object { var lastId = 0 }

    /** Binds a NowWidget as a launcher would, sends the update broadcast, returns the widget's view once [text] shows. */
    private fun widgetShowing(text: String): View {
        val manager = AppWidgetManager.getInstance(ctx)
        val component = ComponentName(ctx, NowWidgetReceiver::class.java)
        // Registers the receiver as an installed provider so that an id can be bound to it.
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { provider = component; minWidth = 110; minHeight = 110 })
        val id = ++lastId // a fresh id: Glance keeps the previous test's session under the old one
        shadowOf(manager).bindAppWidgetId(id, component)
        // Naming the receiver's component delivers the broadcast to it, with only this widget's id
        // in the extras.
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Polls for up to 20 seconds because rendering happens asynchronously. Each pass runs due
        // main-looper tasks for 100 ms, reads the view, then sleeps 50 ms.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // An exception from getViewFor counts as "not rendered yet", so the loop keeps
            // waiting.
            val view = runCatching { shadowOf(manager).getViewFor(id) }.getOrNull()
            if (view != null && text in texts(view)) return view
            // On timeout the message lists the texts currently shown, or null if nothing has
            // rendered.
            check(System.currentTimeMillis() < end) { "widget never showed \"$text\"; shows ${view?.let(::texts)}" }
            Thread.sleep(50)
        }
    }

    /**
     * Depth-first in child order; Button and other TextView subclasses count as text, and any
     * other leaf view contributes nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order, so a clickable parent comes before its clickable children and first() in a test
     * picks the outermost one.
     */
    private fun clickables(v: View): List<View> =
        listOfNotNull(v.takeIf { it.hasOnClickListeners() }) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { clickables(g.getChildAt(it)) } } ?: emptyList())

    @Test fun signedOutUserIsAskedToSignIn() {
        TestHost.start()
        widgetShowing("Sign in to view moments")
    }

    /** Signs in wanda, member of Alpha and (created later) Beta. */
    private fun seed(): String = runBlocking {
        TestHost.start()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("w@b.cd", "secret1").await().user!!.uid
        val db = FirebaseFirestore.getInstance()
        db.collection("users").document(uid).set(mapOf("username" to "wanda", "name" to "Wanda")).await()
        // Beta's createdAt is one second after Alpha's (1000 vs 1001 seconds), so by creation
        // order Alpha is the first squad.
        listOf("Alpha", "Beta").forEachIndexed { i, name ->
            db.collection("squads").document(name).set(
                mapOf("name" to name, "inviteCode" to "CODE$i", "leaderId" to uid, "memberIds" to listOf(uid),
                    "memberCount" to 1, "isNsfw" to false, "createdAt" to Timestamp(1000L + i, 0))
            ).await()
        }
        uid
    }

    @Test fun showsTodaysMomentOfFirstSquadAndOpensApp() {
        val uid = seed()
        // The bytes don't matter; postPhoto just needs a real file to read.
        val photo = File(ctx.cacheDir, "m.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        runBlocking { SquadRepository().postPhoto("Alpha", uid, photo, "hi").getOrThrow() }
        // Waits for the poster's username, then checks for the squad line "in Alpha" among the
        // same texts.
        val view = widgetShowing("wanda")
        assertTrue(texts(view).toString(), "in Alpha" in texts(view))
        // Taps the outermost clickable view. Idling the looper lets the click's intent go out, and
        // Robolectric records the started activity instead of launching it.
        clickables(view).first().performClick()
        ShadowLooper.idleMainLooper()
        val started = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
    }

    @Test fun yesterdaysMomentIsNotShown() {
        val uid = seed()
        runBlocking {
            // Stamped 24 hours before now, so the moment falls on the previous day and Alpha shows
            // the empty-day message instead.
            FirebaseFirestore.getInstance().collection("squads/Alpha/moments").add(
                mapOf("userId" to uid, "photoUrl" to "data:image/jpeg;base64,AQID", "createdAt" to Timestamp(Date(System.currentTimeMillis() - 86_400_000)))
            ).await()
        }
        assertTrue("Alpha" in texts(widgetShowing("No moments yet today")))
    }
}
