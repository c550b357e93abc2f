/*
 * Serves as a manual look at the first screen rather than a check. It asserts nothing and passes
 * whenever the launch, the printing and the file write succeed.
 */
package com.taldenix.now

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: MainActivity launched under Robolectric, its host here. Prints the first
 * screen's texts and writes a screenshot to target/now-start.png.
 * Run with `mvn -B test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        TestHost.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // The unmerged tree prints each node with its own text and semantics, so texts that
            // merged parents would join show separately.
            println(compose.onRoot(useUnmergedTree = true).printToString())
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's size after layout. Bitmap.createBitmap throws
                // if the width or height is zero.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/now-start.png").apply { parentFile?.mkdirs() }
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
            }
        }
    }
}
