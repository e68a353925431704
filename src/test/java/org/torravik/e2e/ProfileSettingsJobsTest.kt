/*
 * Drives the Profile, Settings and About screens end to end through the launched activity, with a
 * second user, bob, connected to the relay to see what leaves the app. Each test signs alice in,
 * moves by tab tags and visible labels, then checks the result in three places: the UI state,
 * settings read back through a fresh SettingsRepository or ProfileStore, and the callbacks bob's
 * Probe records. Robolectric shadows show what the platform was asked to do with UiModeManager,
 * MediaPlayer, Vibrator and WebView. The theme is shared across tests, so it is reset after each
 * one.
 */
package org.torravik.e2e

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.app.UiModeManager
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.torravik.MainActivity
import org.torravik.data.MessageReactions
import org.torravik.data.SettingsRepository
import org.torravik.profile.ProfileDraft
import org.torravik.profile.ProfileStore
import org.torravik.profile.ProfileVisibility
import org.torravik.profile.ProfileWire
import org.torravik.ui.AppTheme
import org.torravik.util.NotificationSoundEvent

/** The Profile, Settings and About jobs, driven through MainActivity against the stand-in relay. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsJobsTest : AppJobs() {
    /**
     * AppTheme.set takes the application context, and the settings test shows the choice survives
     * a relaunch, so the dark theme picked there would carry into later tests without this reset.
     */
    @After
    fun followTheSystemThemeAgain() = AppTheme.set(app, AppTheme.SYSTEM)

    /**
     * Every settings page is reached from the settings tab by its row's label; the profile tests
     * pass the signed-in user's own name to open the profile page.
     */
    private fun openSettings(page: String) {
        compose.onNodeWithTag("tab.settings").performClick()
        tap(page)
    }

    @Test
    fun aboutShowsTheBuildAndOpensTheBundledPrivacyPolicy() {
        launchSignedIn("alice")
        openSettings("About")
        awaitText("Version")
        tap("Privacy Policy")
        // The page opens asynchronously, so each check idles Compose before looking for a WebView
        // in the window's view tree.
        await("the policy page") { compose.waitForIdle(); webViews().isNotEmpty() }
        // lastLoadDataWithBaseURL records the HTML given to loadDataWithBaseURL, so the test reads
        // the page the app built and the asset base it resolves against.
        val page = shadowOf(webViews().single()).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        assertTrue(page.data.contains("<h1>Privacy Policy</h1>"))
        // The app's own style hides the page's back link; on the light theme the page turns light.
        assertTrue(page.data.contains(".back-link{display:none}"))
        assertTrue(page.data.contains("body{background:#fff}"))
    }

    @Test
    fun settingsApplyTheThemeReadReceiptsReactionAndSounds() {
        launchSignedIn("alice")
        openSettings("Appearance")
        compose.onNodeWithTag("appearance.dark").performClick()
        val modes = app.getSystemService(UiModeManager::class.java)
        // Comparing a pair checks in one assertion that the app's own theme and the night mode
        // handed to UiModeManager agree.
        assertEquals(AppTheme.DARK to UiModeManager.MODE_NIGHT_YES, AppTheme.current to shadowOf(modes).applicationNightMode)
        tap("Settings")
        tap("Privacy")
        compose.onNodeWithTag("privacy.readReceipts").performClick()
        assertFalse(vm.readReceiptsEnabled)
        tap("Settings")
        tap("Reactions")
        // Picks the fourth quick reaction; the tag of its button carries the emoji itself.
        val pick = MessageReactions.QUICK[3]
        compose.onNodeWithTag("reactions.default.$pick").performClick()
        tap("Settings")
        tap("Sounds")
        tap("Message received")
        val previewed = mutableListOf<ShadowMediaPlayer>()
        // The create listener catches every MediaPlayer made from here on, so tapping Chime must
        // create exactly one, its preview.
        ShadowMediaPlayer.setCreateListener { _, shadow -> previewed += shadow }
        tap("Chime")
        assertEquals(1, previewed.size)
        // A new SettingsRepository reads the stored value, so this shows the choice was persisted
        // and not only held in memory.
        assertEquals("chime", SettingsRepository(app).soundChoice(NotificationSoundEvent.MESSAGE))

        // After a restart the same choices hold, and the theme is applied again.
        activity.pause().stop().destroy()
        // With night mode reset on the shadow after destroy, a MODE_NIGHT_YES after relaunch can
        // only come from the app applying its saved theme again at start.
        modes.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO)
        launch()
        await("the connection") { vm.connected }
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(modes).applicationNightMode)
        assertFalse(vm.readReceiptsEnabled)
        assertEquals(pick, SettingsRepository(app).defaultReaction)
    }

    @Test
    fun theSoundVolumeAndTheVibrationSwitchApplyToTheMessageSound() {
        launchSignedIn("alice")
        val bob = harness.connect("bob")
        bob.client.sendMessage("alice", "hello")
        openSettings("Sounds")
        val played = mutableListOf<ShadowMediaPlayer>()
        // Every new player gets a 500 ms duration and no preparation delay, so the sounds can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> played += shadow }
        // The volume slider is the only node with a progress range; setting it to 0.3 plays a
        // preview, the first of the two players awaited below.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        // The second switch, after the sound's, is the master vibration switch.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.onNodeWithTag("tab.chats").performClick()
        tap("bob")
        awaitText("hello")
        bob.client.sendMessage("alice", "again")
        // Two players: the slider's preview and the sound for bob's second message, which arrives
        // while his chat is open.
        await("the message sound") { played.size == 2 }
        // The volume's preview and the message sound in the open chat play at that volume, and
        // nothing vibrates.
        assertEquals(listOf(0.3f, 0.3f), played.map { it.leftVolume })
        // No vibration pattern was recorded at any point during the test.
        assertNull(shadowOf(app.getSystemService(Vibrator::class.java)).pattern)
    }

    @Test
    fun withReadReceiptsOffAnOpenedChatSendsNoReadReceipt() {
        launchSignedIn("alice")
        val bob = harness.connect("bob")
        openSettings("Privacy")
        compose.onNodeWithTag("privacy.readReceipts").performClick()
        bob.client.sendMessage("alice", "hi alice")
        compose.onNodeWithTag("tab.chats").performClick()
        tap("bob")
        awaitText("hi alice")
        // With receipts on, the read receipt reaches bob within this time.
        val statuses = mutableListOf<String?>()
        // A fixed six-second window rather than an await: the test proves an absence, so it keeps
        // listening for the whole span in which a receipt would have come.
        val until = System.currentTimeMillis() + 6_000
        while (System.currentTimeMillis() < until) {
            // The app's work runs on the paused main looper, advanced here by 100 ms each turn;
            // the short real sleep lets bob's client threads deliver their callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            // Uses poll rather than next, so the loop never blocks while the main looper waits; it
            // collects each event's receipt status, or null for events without a receipt.
            bob.poll("event")?.let { statuses += JSONObject(it[0] as String).getJSONObject("body").optJSONObject("receipt")?.getString("status") }
        }
        // The collected list is the failure message. A "delivered" receipt must still appear,
        // which shows receipts flow at all and that the missing "read" comes from the setting.
        assertFalse(statuses.toString(), "read" in statuses)
        assertTrue(statuses.toString(), "delivered" in statuses)
    }

    @Test
    fun ownProfileFieldsAreCleanedSavedAndReadByAPeer() {
        launchSignedIn("alice")
        val bob = harness.connect("bob")
        openSettings("alice")
        awaitText("Given Name")
        // 3 + 70 = 73 characters; cut to 64 code points this leaves "Ann" and 61 "e"s, the value
        // asserted below.
        compose.onNode(hasSetTextAction() and hasText("Given Name")).performTextInput("Ann" + "e".repeat(70))
        // "Tor" and "ravik" with one escaped character between them and one after; both are
        // dropped, leaving the "Torravik" asserted below.
        compose.onNode(hasSetTextAction() and hasText("Organization")).performTextInput("Tor\u200Bravik\u0007")
        tap("Save")
        // Comparing with false and with null means a missing store keeps the wait going instead of
        // passing it.
        await("the save") { vm.profileStore?.isSaving == false && vm.profileStore?.saveError == null }
        bob.client.getProfile("alice")
        // bob asks the relay for alice's profile; the reply's first argument is the JSON a peer is
        // given.
        val fields = JSONObject(bob.next("profile")[0].toString()).getJSONObject("profile").getJSONObject("fields")
        // ProfileInput's rules: 64 code points for a name; control and format characters dropped.
        assertEquals("Ann" + "e".repeat(61), fields.getJSONObject("given_name").getString("value"))
        assertEquals("Torravik", fields.getJSONObject("organization").getString("value"))
        // The saved profile is cached: a new store paints it before any fetch.
        assertEquals("Torravik", ProfileStore(app).apply { use("alice") }.profile.organization.value)
    }

    @Test
    fun aPickedPhotoIsCroppedIntoTheAvatarAPeerDownloads() {
        launchSignedIn("alice")
        val bob = harness.connect("bob")
        // A 300 by 200 PNG in the cache directory, wider than tall, so the crop has something to
        // cut.
        val photo = File(app.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        openSettings("alice")
        tap("Add")
        tap("Choose Photo or GIF")
        // The activity started for a result is taken from the shadow and answered with the file's
        // Uri, as a picker would answer.
        val picker = shadowOf(activity.get()).nextStartedActivityForResult
        shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        tap("Choose")
        // The Edit action appears once the cropped avatar is set.
        await("the avatar") { shown("Edit") }
        tap("Save")
        // Starts empty, so the size check fails until a real image arrives.
        var image = ByteArray(0)
        // The upload after Save runs asynchronously, so bob asks again on each check until the
        // reply carries more than two bytes.
        await("the uploaded avatar") {
            bob.client.getAvatar("alice")
            image = bob.next("avatar")[1] as? ByteArray ?: ByteArray(0)
            image.size > 2
        }
        // Each byte is masked to 0..255 before comparing, because a Kotlin Byte is signed and
        // holds 0xFF as -1.
        assertEquals(0xFF to 0xD8, (image[0].toInt() and 0xFF) to (image[1].toInt() and 0xFF))

        // Shown to contacts only, the avatar is no longer handed to bob, who is not one.
        tap("alice")
        tap("Edit")
        tap("Visible to My Contacts")
        tap("Save")
        // After the visibility change bob keeps asking until the reply's image is null, meaning
        // the relay no longer hands it out.
        await("the hidden avatar") {
            bob.client.getAvatar("alice")
            bob.next("avatar")[1] == null
        }
        // An avatar kept to its owner goes out contacts-only, the narrowest the avatar takes.
        val onlyMe = ProfileWire.data(ProfileDraft(avatarVisibility = ProfileVisibility.ONLY_ME))
        assertEquals("contacts", JSONObject(onlyMe).getJSONObject("avatar").getString("visibility"))
    }

    /**
     * Keeps only the WebViews among all the views found under the activity window's decor view.
     */
    private fun webViews() = views(activity.get().window.decorView).filterIsInstance<WebView>()
}
