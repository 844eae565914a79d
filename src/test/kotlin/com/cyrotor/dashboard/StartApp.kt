/*
 * Launches MainActivity with no prepared state on the head-unit configuration and records what the
 * first screen shows. Every text in the semantics tree goes to target/screen.txt and to standard
 * output. The decor view, drawn into a bitmap, goes to target/screen.png.
 */
package com.cyrotor.dashboard

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): launches MainActivity from a clean state on a 1280x720 head unit and
 * writes what the screen shows to target/screen.txt and target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppTestSupport.HEAD_UNIT)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        // The unmerged tree lists each text node by itself, and a node holding several text values
        // contributes all of them in order.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
        File("target/screen.txt").writeText(texts.joinToString("\n") + "\n")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap has the decor view's laid-out size. Native graphics mode is what makes
            // draw produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen texts:\n" + texts.joinToString("\n"))
    }
}
