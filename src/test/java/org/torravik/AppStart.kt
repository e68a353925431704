package org.torravik

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.torravik.data.SettingsRepository
import org.torravik.e2e.startTheManifestsProviders
import org.torravik.stubs.Relay

/**
 * The start (README, "Start"): the relay of stubs/ on 127.0.0.1 serves as the server, the app's
 * address setting points at it, and MainActivity runs under Robolectric until its first screen has
 * drawn; the screen goes to target/start.png and its texts are printed. Not a test: run it with
 * `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val relay = Relay.start()
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // "tcp" is a transport without a default port, so the address keeps the relay's port.
            SettingsRepository(app).saveSettings(relay.addr, "", "tcp", false, true, true)
            startTheManifestsProviders()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The first screen settles once the start's delayed reconnect check has run.
            compose.mainClock.advanceTimeBy(1_000)
            compose.waitForIdle()
            val root = activity.window.decorView
            val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(picture))
            val png = File("target/start.png")
            png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Server: ${relay.addr}   Screenshot: ${png.absolutePath}")
            println("Texts on screen:")
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
                .or(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))
            compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                val editable = node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
                println("  " + (node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") + (editable ?: "")).trim())
            }
        } finally {
            relay.close()
        }
    }
}
