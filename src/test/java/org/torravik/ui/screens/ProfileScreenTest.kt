package org.torravik.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.torravik.profile.ProfileDraft
import java.io.File

@RunWith(AndroidJUnit4::class)
class ProfileScreenTest {
    @get:Rule val rule = createComposeRule()

    /** The system photo picker, answering every launch with [picked]. */
    private fun pickerAnswering(picked: Uri) = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(
                requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?,
            ) { dispatchResult(requestCode, picked) }
        }
    }

    /**
     * FileProvider keeps each authority's roots for the process, and Robolectric gives each test
     * its own data dir: the roots of an earlier test that handed out a file are forgotten, as
     * ProfileScreen hands out its capture file on first composition.
     */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>)
            .clear()

    @Test
    fun editsTheNameAndCropsAPickedPhotoIntoTheAvatar() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val photo = File(context.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        var latest = ProfileDraft(avatarColor = "#3366CC", email = "alice@example.org")
        rule.setContent {
            var draft by remember { mutableStateOf(latest) }
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerAnswering(Uri.fromFile(photo))) {
                ProfileScreen("alice", draft) { draft = it; latest = it }
            }
        }
        rule.onNodeWithText("Torravik ID").assertExists()
        rule.onNodeWithText("alice@example.org").assertExists()
        rule.onNode(hasSetTextAction() and hasText("Given Name")).performTextInput("Ann")
        rule.runOnIdle { assertEquals("Ann", latest.givenName.value) }

        rule.onNodeWithText("Edit").performClick()
        rule.onNodeWithText("Choose Photo or GIF").performClick()
        // The picked photo is decoded off the main thread before the crop screen opens.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Move and Scale").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Choose").performClick()
        rule.waitUntil(5_000) { latest.avatar != null }
        val jpeg = latest.avatar!!
        assertEquals(0xFF to 0xD8, (jpeg[0].toInt() and 0xFF) to (jpeg[1].toInt() and 0xFF))
        assertNull(latest.avatarColor)
        assertEquals("Ann", latest.givenName.value)
        rule.onNodeWithText("Move and Scale").assertDoesNotExist()
    }
}
