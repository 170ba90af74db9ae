/*
 * Drives the Compose test clock rather than waiting in real time, so the splash delay ends at
 * once. Native graphics mode lets the decor view really render into a bitmap at the configured 411
 * by 891 dp size.
 */
package com.example.evdero

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test of the default run (its name doesn't end in Test):
 * launches the app, lets the splash finish, prints the texts on the screen and saves a picture of
 * it to target/app-start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(4_000)
        compose.waitForIdle()
        // An empty substring matches every node with text. The unmerged tree keeps nested texts
        // separate, and each node may carry several text values.
        compose.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("SCREEN: $it") }
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The view is drawn on the UI thread, and the file is written only after that call
        // returns.
        compose.runOnUiThread { root.draw(Canvas(bitmap)) }
        // The relative path resolves against the working directory, which must already contain
        // target.
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREEN PICTURE: target/app-start.png")
    }
}
