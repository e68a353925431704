package org.torravik.ui.identity

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torravik.sdk.IdentityConnection
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.torravik.identity.EmailChangeConfirmViewModel
import org.torravik.identity.RecoveryViewModel
import org.torravik.identity.RegistrationViewModel
import org.torravik.stubs.RelayHarness

/** The account screens against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class IdentityScreensTest {
    @get:Rule val harness = RelayHarness()
    @get:Rule val rule = createComposeRule()
    private val connection by lazy { IdentityConnection(harness.relay.addr, false) }

    @Test
    fun registrationChecksTheUsernameAndAsksForTheEmail() {
        rule.setContent { RegistrationScreen(RegistrationViewModel(), connection, onDismiss = {}, onCompleted = {}) }
        rule.onNodeWithText("Choose a username").assertExists()
        rule.onNodeWithTag("reg.username.field").performTextInput("alice")
        rule.onNodeWithTag("reg.username.next").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Verify your email")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun recoveryOffersBothWaysAndAsksForTheEmail() {
        rule.setContent { RecoveryScreen(RecoveryViewModel(), connection, onDismiss = {}, onCompleted = {}) }
        rule.onNodeWithText("How do you want to recover your account?").assertExists()
        rule.onNodeWithTag("recovery.method.email").performClick()
        rule.onNodeWithText("Enter your account's email address").assertExists()
    }

    @Test
    fun emailChangeConfirmationShowsAnUnknownLinkAsFailed() {
        val vm = EmailChangeConfirmViewModel()
        rule.setContent { EmailChangeConfirmScreen(vm, onDismiss = {}) }
        rule.onNodeWithText("Email change").assertExists()
        vm.redeem(connection, "not-a-token")
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("emailChangeConfirm.failed")).fetchSemanticsNodes().isNotEmpty() }
    }
}
