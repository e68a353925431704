/*
 * Sets the call state on a CallViewModel by hand, then composes the connecting screen or the ended
 * overlay alone and checks the text each one shows.
 */
package org.torravik.ui.call

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torravik.sdk.CallViewModel
import com.torravik.sdk.CallViewModel.CallState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The call overlays, each in the call state that shows it. */
@RunWith(AndroidJUnit4::class)
class CallScreensTest {
    @get:Rule val rule = createComposeRule()
    private val callVM = CallViewModel()
    /**
     * The name lookup maps bob to Bob Brown and returns any other id as given.
     */
    private val names: suspend (String) -> String = { if (it == "bob") "Bob Brown" else it }

    /**
     * Waits up to 5 seconds, since the peer's name arrives through the suspending lookup.
     */
    private fun awaitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun connectingNamesThePeer() {
        callVM.state = CallState.Connecting("c1", "bob", "r1", "audio")
        rule.setContent { ConnectingCallScreen(callVM, displayNameFor = names) }
        rule.onNodeWithText("Connecting…").assertExists()
        awaitText("Bob Brown")
    }

    @Test
    fun endedTellsWhy() {
        callVM.state = CallState.Ended("busy")
        rule.setContent { CallEndedOverlay(callVM) }
        // The reason busy is shown capitalized as Busy.
        rule.onNodeWithText("Busy").assertExists()
    }
}
