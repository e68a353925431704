package org.torravik.ui.call

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torravik.sdk.CallViewModel
import com.torravik.sdk.CallViewModel.CallState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The call overlays, each in the call state that shows it. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp") // a phone's height, where the overlays' buttons fit
class CallScreensTest {
    @get:Rule val rule = createComposeRule()
    private val callVM = CallViewModel()
    private val names: suspend (String) -> String = { if (it == "bob") "Bob Brown" else it }

    private fun awaitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun incomingNamesTheCallerAndAnswers() {
        var accepted = 0
        callVM.state = CallState.Incoming("c1", "bob", "r1", "video")
        rule.setContent { IncomingCallScreen(callVM, displayNameFor = names, onAccept = { accepted++ }, onDecline = {}) }
        awaitText("Bob Brown")
        rule.onNodeWithText("Video call").assertExists()
        rule.onNodeWithTag("call.incoming.accept").performClick()
        rule.runOnIdle { assertEquals(1, accepted) }
    }

    @Test
    fun outgoingCallsAndCancels() {
        var cancelled = 0
        callVM.state = CallState.Outgoing("c1", "bob", "r1", "audio")
        rule.setContent { OutgoingCallScreen(callVM, displayNameFor = names, onCancel = { cancelled++ }) }
        rule.onNodeWithText("Calling…").assertExists()
        awaitText("Bob Brown")
        rule.onNodeWithTag("call.outgoing.cancel").performClick()
        rule.runOnIdle { assertEquals(1, cancelled) }
    }

    @Test
    fun connectingNamesThePeer() {
        callVM.state = CallState.Connecting("c1", "bob", "r1", "audio")
        rule.setContent { ConnectingCallScreen(callVM, displayNameFor = names) }
        rule.onNodeWithText("Connecting…").assertExists()
        awaitText("Bob Brown")
    }

    @Test
    fun activeVoiceCallShowsItsStatusAndMutes() {
        callVM.state = CallState.Active("c1", "bob", "r1", "audio", hasVideo = false)
        rule.setContent { CallActiveScreen(callVM, displayName = "Bob Brown") }
        rule.onNodeWithTag("call.active.status.voice").assertExists()
        rule.onNodeWithTag("call.controls.mute").performClick()
        rule.runOnIdle { assertTrue(callVM.isMicMuted) }
    }

    @Test
    fun endedTellsWhy() {
        callVM.state = CallState.Ended("busy")
        rule.setContent { CallEndedOverlay(callVM) }
        rule.onNodeWithText("Busy").assertExists()
    }

    @Test
    fun minimizedBannerReturnsToTheCall() {
        var expanded = 0
        rule.setContent { MinimizedCallBanner("Voice call in progress") { expanded++ } }
        rule.onNodeWithTag("call.minimized.banner").performClick()
        rule.runOnIdle { assertEquals(1, expanded) }
    }
}
