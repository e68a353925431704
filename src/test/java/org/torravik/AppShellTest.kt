package org.torravik

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torravik.sdk.RegistrationResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.torravik.contacts.DeviceContactsTest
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

    /** Alice, signed up, with her session stored and chosen in the settings, as after a sign-in. */
    private fun storeAlicesSession(): RegistrationResult {
        val alice = harness.signUp("alice")
        IdentitySessionStore(app).save("alice", alice.sessionId, alice.refreshToken)
        SettingsRepository(app).saveSettings(harness.relay.addr, "alice", "tcp", false, true, true)
        return alice
    }

    @Test
    fun withAStoredSessionItConnectsAndShowsTheChatList() {
        storeAlicesSession()
        val bob = harness.connect("bob")
        bob.client.sendMessage("alice", "hi alice")
        bob.roundTrip()
        launch()
        await("the connection") { vm.connected }
        awaitText("bob")
        assertEquals(listOf("bob"), vm.chats.map { it.peerTorravikId })
    }

    @Test
    fun aPasswordSignInOnTheConnectPageIsKeptAndANewChatOpens() {
        val alice = harness.signUp("alice")
        launch()
        awaitText("Sign In")
        compose.onNodeWithTag("connect.username").performTextInput("Alice")
        compose.onNodeWithTag("connect.password").performTextInput(alice.password)
        compose.onNodeWithTag("connect.signIn").performClick()
        await("the connection") { vm.connected }
        assertEquals(listOf("alice", harness.relay.addr), SettingsRepository(app).loadSettings().let { listOf(it.selfId, it.addr) })
        awaitText("No Chats")
        compose.onNodeWithTag("chat.list.newChat").performClick()
        compose.onNodeWithTag("newChat.id").performTextInput(" bob ")
        compose.onNodeWithText("Create").performClick()
        await("the chat") { compose.onAllNodesWithTag("chat.input").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("bob"), vm.chats.map { it.peerTorravikId })
    }

    @Test
    fun thePasswordChangesFromTheConnectPage() {
        val alice = storeAlicesSession()
        launch()
        await("the connection") { vm.connected }
        compose.onNodeWithTag("tab.settings").performClick()
        compose.onNodeWithText("Connect").performClick()
        compose.onNodeWithText("Change Password").performClick()
        compose.onNodeWithTag("changePassword.codeword.field").performTextInput(alice.codeword)
        compose.onNodeWithTag("changePassword.submit").performClick()
        await("the new password") { vm.changePasswordSucceeded }
        compose.onNodeWithTag("changePassword.newPassword").assertTextEquals(vm.password)
        assertNotEquals(alice.password, vm.password)
        runBlocking { harness.identity.login("alice", vm.password, "test") }
    }

    @Test
    fun aDeviceContactIsImportedIntoTheAddContactScreen() {
        Robolectric.setupContentProvider(DeviceContactsTest.DeviceContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        launch()
        awaitText("Sign In")
        compose.onNodeWithTag("tab.contacts").performClick()
        compose.onNodeWithContentDescription("Add contact").performClick()
        compose.onNodeWithText("Import from Contacts").performScrollTo().performClick()
        awaitText("Zoe Adams")
        compose.onNodeWithText("ana Lima").performClick()
        compose.onNode(hasSetTextAction() and hasText("Lima")).assertExists()
        compose.onNode(hasSetTextAction() and hasText("Acme")).assertExists()
    }

    @Test
    fun eachTabOpensFromTheTabBar() {
        launch()
        awaitText("Sign In")
        for ((tab, shown) in listOf(
            "contacts" to "No contacts yet. Tap + to add a contact.",
            "chats" to "No Chats",
            "calls" to "No calls yet",
            "settings" to "Appearance",
        )) {
            compose.onNodeWithTag("tab.$tab").performClick()
            awaitText(shown)
        }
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
