package org.torravik

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.torravik.data.IdentitySessionStore
import org.torravik.data.SettingsRepository
import org.torravik.identity.PendingRegistrationTokenStore
import org.torravik.e2e.AppJobs

/** MainActivity and TorravikApp as the app starts them, with the stand-in relay as the server, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp")
class AppShellTest : AppJobs() {
    @Test
    fun withoutASessionTheAppStartsOnTheSignInPageWithTheStoredAddress() {
        launch()
        awaitText("Sign In")
        compose.onNodeWithTag("connect.address").assertTextEquals("Server", harness.relay.addr)
    }

    @Test
    fun withAStoredSessionItConnectsAndShowsTheChatList() {
        val alice = harness.signUp("alice")
        IdentitySessionStore(app).save("alice", alice.sessionId, alice.refreshToken)
        SettingsRepository(app).saveSettings(harness.relay.addr, "alice", "tcp", false, true, true)
        val bob = harness.connect("bob")
        bob.client.sendMessage("alice", "hi alice")
        bob.roundTrip()
        launch()
        await("the connection") { vm.connected }
        awaitText("bob")
        assertEquals(listOf("bob"), vm.chats.map { it.peerTorravikId })
    }

    @Test
    fun aRegistrationLinkReachesTheRegistrationScreenAndIsClearedOnceUsed() {
        launch()
        awaitText("Sign In")
        runBlocking { harness.identity.submitEmail("carol", "carol@example.org") }
        val mail = harness.relay.outbox.last { it.kind == "confirm-registration" }
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(mail.link)))
        await("the credentials") { compose.onAllNodesWithText("carol").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(mail.token, PendingRegistrationTokenStore(app).load())
        // Each value takes the row's free width, so every Copy button sits at the row's end.
        assertEquals(1, compose.onAllNodesWithText("Copy").fetchSemanticsNodes().map { it.boundsInRoot.right }.distinct().size)
        compose.onNodeWithTag("reg.credentials.savedAck").performScrollTo().performClick()
        compose.onNodeWithTag("reg.credentials.done").performScrollTo().performClick()
        await("the connection") { vm.connected }
        assertNull(PendingRegistrationTokenStore(app).load())
        assertEquals("carol", SettingsRepository(app).loadSettings().selfId)
        awaitText("No Chats")
    }

    @Test
    fun aShareIntentReachesTheForwardSheet() {
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"))
        awaitText("Send to")
    }
}
