/*
 * Sets avatars through the profile editor and checks what another client reads back from the
 * relay: an emoji on a palette colour, and a picked GIF uploaded as-is. It also checks that a
 * peer's GIF shows on their contact and in the chat. bob and bobby are raw clients on the harness,
 * and next returns the relay's reply to their requests. The emoji picker and the shown avatars are
 * Android views, not compose nodes. They are therefore found by walking every window's view tree
 * after compose has gone idle.
 */
package org.torravik.e2e

import android.app.Activity
import android.content.Intent
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.torravik.profile.GifWriter
import org.torravik.profile.ProfileDraft
import org.torravik.profile.ProfileField
import org.torravik.profile.ProfileVisibility.EVERYONE
import org.torravik.profile.ProfileWire
import org.torravik.ui.screens.hexColor

/** Issue 10, Profile: emoji, GIF and peers' avatars, from the app's start with the relay as server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the emoji picker lists only emoji the paint has glyphs for
class AvatarJobsTest : AppJobs() {
    private val laughing = "\uD83D\uDE02"

    @Test
    fun anEmojiOnAColourIsTheAvatarAPeerReads() {
        launchSignedIn("alice")
        val bob = harness.connect("bob")
        compose.onNodeWithTagClick("tab.settings")
        tap("alice")
        tap("Add")
        tap("Choose Emoji")
        // Done does nothing until an emoji is picked.
        tap("Done")
        assertTrue(shown("Done"))
        // waitForIdle comes first so the picker's views are laid out before the walk looks for the
        // emoji.
        await("the picker's emoji") { compose.waitForIdle(); views().any { it.contentDescription == "$laughing emoji" } }
        views().first { it.contentDescription == "$laughing emoji" }.performClick()
        // The swatches are the clickable nodes beside Done, excluding Done itself and the sheet's
        // drag handle. Index 5 must therefore line up with PALETTE[5], which the wire check below
        // confirms.
        val swatches = hasClickAction() and hasAnySibling(hasText("Done")) and !hasText("Done") and !hasContentDescription("Drag handle")
        compose.onAllNodes(swatches)[5].performClick()
        tap("Done")
        tap("Save")
        // Waits for exactly one completed save, so bob's request sees the saved avatar.
        await("the save") { vm.profileStore?.savedCount == 1 }
        bob.client.getProfile("alice")
        // The first argument of the profile reply is a JSON text, and the avatar object inside it
        // is read.
        val avatar = JSONObject(bob.next("profile")[0].toString()).getJSONObject("profile").getJSONObject("avatar")
        assertEquals(listOf("emoji", laughing, ProfileDraft.PALETTE[5]), listOf("kind", "emoji", "color").map(avatar::getString))
        // The app's colour parser must accept the palette entry that went over the wire.
        assertNotNull(hexColor(ProfileDraft.PALETTE[5]))
    }

    @Test
    fun aPickedGifSkipsTheCropperAndAPeerDownloadsItAnimated() {
        launchSignedIn("alice")
        val bob = harness.connect("bob")
        // Writes a three-frame GIF from GifWriter into the cache directory; the app reads it
        // through a file uri.
        val gif = File(app.cacheDir, "picked.gif").apply { writeBytes(gif(0xFFFF0000.toInt(), 0xFF0000FF.toInt(), 0xFF00FF00.toInt())) }
        compose.onNodeWithTagClick("tab.settings")
        tap("alice")
        tap("Add")
        tap("Choose Photo or GIF")
        val picker = shadowOf(activity.get()).nextStartedActivityForResult
        // Answers the app's pick request with that uri, as a system picker returning RESULT_OK
        // would.
        shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gif)))
        awaitText("Edit")
        assertFalse(shown("Choose"))
        tap("Save")
        var image = ByteArray(0)
        // The avatar request is sent again on every round because the upload may not have reached
        // the relay yet. The second argument of the reply carries the bytes, and is treated as
        // empty when absent.
        await("the uploaded avatar") {
            bob.client.getAvatar("alice")
            image = bob.next("avatar")[1] as? ByteArray ?: ByteArray(0)
            image.isNotEmpty()
        }
        // The stored bytes still begin with the GIF header.
        assertEquals("GIF89a", String(image, 0, 6))
        // Decoding them gives an animated drawable, so more than one frame survived the upload.
        assertTrue(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(image))) is AnimatedImageDrawable)
    }

    @Test
    fun aPeersProfileAndAvatarShowInTheirContactAndChat() {
        val bobby = harness.connect("bobby")
        val photo = gif(0xFFFF0000.toInt(), 0xFF0000FF.toInt())
        bobby.client.setProfile(ProfileWire.data(ProfileDraft(ProfileField("Robert", EVERYONE), ProfileField("Bloggs", EVERYONE))))
        // Each next waits for the relay's answer, so both the profile and the avatar are stored
        // before alice signs in.
        bobby.next("profile")
        bobby.client.putAvatar(photo, null)
        bobby.next("profile")
        launchSignedIn("alice")
        compose.onNodeWithTagClick("tab.contacts")
        compose.onNode(hasContentDescription("Add contact")).performClick()
        type(hasText("Torravik ID"), "bobb")
        // Moves the compose clock on by 500 ms, so a search scheduled after typing gets to run.
        compose.mainClock.advanceTimeBy(500)
        // The server's match shows under the peer's own profile name.
        tap("Robert Bloggs")
        type(hasText("Given Name"), "Bob")
        tap("Save")
        await("the contact list") { !shown("New Contact") }
        tap("Bob")
        // The peer's GIF, not initials: 100 dp on the contact, 36 dp in the chat's header (xxhdpi).
        await("the peer's avatar on the contact") { avatarWidths() == listOf(300) }
        compose.onAllNodes(hasText("message") and hasClickAction()).onFirst().performClick()
        await("the peer's avatar in the chat's header") { avatarWidths() == listOf(108) }
        // No single initial is shown in place of the picture.
        assertFalse(shown("B"))
    }

    /**
     * Each colour becomes one solid 40 by 30 frame, and every frame gets the value 100 as its
     * delay.
     */
    private fun gif(vararg colours: Int) = GifWriter.write(40, 30, colours.map { c -> IntArray(40 * 30) { c } }, colours.map { 100 })

    /**
     * Types into the first editable node that also matches the given matcher, such as a field
     * found by its label.
     */
    private fun type(field: SemanticsMatcher, text: String) =
        compose.onAllNodes(hasSetTextAction() and field).onFirst().performTextReplacement(text)

    /** Widths in pixels of the animated images shown. */
    private fun avatarWidths() = compose.waitForIdle().let { views() }.filter { it is ImageView && it.isShown && it.drawable is AnimatedImageDrawable }.map { it.width }

    /** Every view of every window, a sheet's own window included. */
    private fun views(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { c ->
        c.getDeclaredField("mViews").apply { isAccessible = true }.get(c.getMethod("getInstance").invoke(null)) as List<*>
    }.flatMap { views(it as View) }
}
