/*
 * Drives the email-change confirmation screen with a relay run by RelayHarness: the title shows
 * first, then redeeming a token the relay never issued must bring up the node tagged as failed.
 */
package org.torravik.ui.identity

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torravik.sdk.IdentityConnection
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.torravik.identity.EmailChangeConfirmViewModel
import org.torravik.stubs.RelayHarness

/** The account screens against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class IdentityScreensTest {
    @get:Rule val harness = RelayHarness()
    @get:Rule val rule = createComposeRule()
    private val connection by lazy { IdentityConnection(harness.relay.addr, false) }

    @Test
    fun emailChangeConfirmationShowsAnUnknownLinkAsFailed() {
        val vm = EmailChangeConfirmViewModel()
        rule.setContent { EmailChangeConfirmScreen(vm, onDismiss = {}) }
        rule.onNodeWithText("Email change").assertExists()
        vm.redeem(connection, "not-a-token")
        // Polls for up to ten seconds instead of asserting once, so a failed state that appears
        // only after the relay replies still passes.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("emailChangeConfirm.failed")).fetchSemanticsNodes().isNotEmpty() }
    }
}
