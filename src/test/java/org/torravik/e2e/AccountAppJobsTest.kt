/*
 * Drives account tasks end to end through MainActivity, with the relay in RelayHarness as the
 * server: password sign-in, auto-connect on resume, password and email change, both recovery
 * routes, and log-out. Each test starts from the AppJobs setup, which points the settings at the
 * relay. It then acts only through labelled or tagged controls and waits on view-model state or on
 * shown text through await, which runs the main looper. Effects on the server are read back from
 * the harness, through its mail outbox and identity service. Local effects are read from
 * IdentitySessionStore, SettingsRepository and the database key.
 */
package org.torravik.e2e

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.lifecycle.ViewModelProvider
import org.torravik.data.IdentitySessionStore
import org.torravik.identity.RecoveryViewModel
import org.torravik.data.SettingsRepository
import org.torravik.data.TorravikDatabase
import org.torravik.TorravikService
import org.torravik.disconnect

/** Issue 10, Account: each job from the app's start through its own screens, the relay as server. */
@RunWith(RobolectricTestRunner::class)
class AccountAppJobsTest : AppJobs() {
    /**
     * nextStartedService removes each intent it returns, so this drains every recorded start. A
     * later call therefore sees only the starts made after the previous one. Starts of other
     * services are dropped, and only the actions of TorravikService starts are kept.
     */
    private fun serviceActions() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == TorravikService::class.java.name }.map { it.action }.toList()

    /**
     * Reads the passphrase of the database that is currently open. The !! needs one to exist,
     * which a signed-in launch provides.
     */
    private fun dbKey() = TorravikDatabase.encryptionManager!!.getPassphrase()

    @Test
    fun passwordSignInRefusesAWrongPasswordAndConnectsWithTheRightOne() {
        // Signs up on the relay only and stores nothing in the app, so the app opens on the
        // sign-in screen.
        val alice = harness.signUp("alice")
        launch()
        awaitText("Sign In")
        tap("ws")
        type("connect.address", harness.relay.addr)
        type("connect.username", "Alice")
        type("connect.password", "not-the-password")
        tapTag("connect.signIn")
        // Waits until there is an error and the attempt has also ended, so the second sign-in does
        // not overlap the first.
        await("the refusal") { vm.connectError != null && !vm.isConnecting }
        assertFalse(vm.connected)
        type("connect.password", alice.password)
        tapTag("connect.signIn")
        await("the connection") { vm.connected }
        awaitText("No Chats")
        // Although "Alice" was typed, the session is stored under "alice", and the settings keep
        // that id together with the relay address.
        assertNotNull(IdentitySessionStore(app).load("alice"))
        assertEquals(listOf("alice", harness.relay.addr), SettingsRepository(app).loadSettings().let { listOf(it.selfId, it.addr) })
    }

    @Test
    fun silentReconnectRunsOnStartAndOnResumeOnlyWithAutoConnectOn() {
        launchSignedIn("alice")
        vm.disconnect(app)
        // This call differs from the one below only in its fifth argument, which is the one the
        // test turns on to allow the reconnect.
        SettingsRepository(app).saveSettings(harness.relay.addr, "alice", "tcp", false, false, true)
        activity.pause().resume()
        // await returns at once when its check already holds, without idling the looper. So this
        // loop is about 500 ms of wall time, during which a reconnect could happen before the test
        // asserts that none did.
        repeat(10) { await("a tick") { true }; Thread.sleep(50) }
        assertFalse(vm.connected)
        SettingsRepository(app).saveSettings(harness.relay.addr, "alice", "tcp", false, true, true)
        activity.pause().resume()
        await("the silent reconnect") { vm.connected }
        assertEquals("alice", vm.selfId)
    }

    @Test
    fun changePasswordNeedsTheCodewordAndShowsTheNewPassword() {
        val alice = launchSignedIn("alice")
        compose.onNodeWithTagClick("tab.settings")
        tap("Connect")
        tap("Change Password")
        type("changePassword.codeword.field", "wrong words")
        tapTag("changePassword.submit")
        await("the refusal") { vm.changePasswordError != null }
        type("changePassword.codeword.field", alice.codeword)
        tapTag("changePassword.submit")
        awaitText("Password changed")
        // The new password must differ from the old one, appear on screen, and be accepted by the
        // relay's identity service. That last check is only the login call completing; its result
        // is not read.
        assertNotEquals(alice.password, vm.password)
        assertTrue(shown(vm.password))
        runBlocking { harness.identity.login("alice", vm.password, null) }
    }

    @Test
    fun changeEmailSendsALinkThatConfirmsTheNewAddress() {
        val alice = launchSignedIn("alice")
        compose.onNodeWithTagClick("tab.settings")
        tap("Connect")
        tap("Change Email")
        type("changeEmail.newEmail.field", "alice.new@example.org")
        type("changeEmail.codeword.field", "wrong words")
        tapTag("changeEmail.submit")
        await("the refusal") { vm.changeEmailError != null }
        // A wrong codeword must stop the flow before any confirmation mail is queued.
        assertTrue(harness.relay.outbox.none { it.kind == "confirm-email" })
        type("changeEmail.codeword.field", alice.codeword)
        tapTag("changeEmail.submit")
        await("the mail") { harness.relay.outbox.any { it.kind == "confirm-email" } }
        // The last matching mail is taken, so an earlier mail of the same kind cannot be mistaken
        // for it.
        val mail = harness.relay.outbox.last { it.kind == "confirm-email" }
        assertEquals("alice.new@example.org", mail.to)
        tapTag("changeEmail.done")
        // The link is delivered as a VIEW intent to the activity that is already running, so it
        // arrives through onNewIntent rather than a fresh launch.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(mail.link)))
        await("the confirmation") { compose.onAllNodesWithTagShown("emailChangeConfirm.success") }
    }

    @Test
    fun recoveryByEmailLinkGivesNewCredentialsAndConnects() {
        val alice = harness.signUp("alice")
        launch()
        tap("Forgot Password?")
        tapTag("recovery.method.email")
        type("recovery.email.field", "alice@example.org")
        tapTag("recovery.continue")
        type("recovery.codeword.field", alice.codeword)
        tapTag("recovery.confirm")
        await("the mail") { harness.relay.outbox.any { it.kind == "recover" } }
        // The recovery link is opened the same way a tapped mail link would be: as a VIEW intent
        // delivered to the running activity.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(harness.relay.outbox.last { it.kind == "recover" }.link)))
        await("the credentials") { compose.onAllNodesWithTagShown("recovery.credentials.done") }
        tapTag("recovery.credentials.savedAck")
        tapTag("recovery.credentials.done")
        await("the connection") { vm.connected }
        assertEquals("alice", vm.selfId)
    }

    @Test
    fun recoveryByUsernameAndCodewordRefusesAWrongCodewordThenConnects() {
        val alice = harness.signUp("alice")
        launch()
        tap("Forgot Password?")
        tapTag("recovery.method.codeword")
        type("recovery.username.field", "alice")
        type("recovery.directCodeword.field", "wrong words")
        tapTag("recovery.direct.confirm")
        // The view model is looked up again from the activity's provider on each check, so it is
        // the same instance the recovery screen uses.
        await("the refusal") { ViewModelProvider(activity.get())[RecoveryViewModel::class.java].error != null }
        assertEquals("Unknown username or wrong recovery phrase", ViewModelProvider(activity.get())[RecoveryViewModel::class.java].error)
        type("recovery.directCodeword.field", alice.codeword)
        tapTag("recovery.direct.confirm")
        await("the credentials") { compose.onAllNodesWithTagShown("recovery.credentials.done") }
        // Recovery issues a fresh codeword, so the one from sign-up must no longer appear.
        assertFalse("a new codeword replaces the old one", shown(alice.codeword))
        // Each value takes the row's free width, so every Copy button sits at the row's end.
        assertEquals(1, compose.onAllNodesWithText("Copy").fetchSemanticsNodes().map { it.boundsInRoot.right }.distinct().size)
        tapTag("recovery.credentials.savedAck")
        tapTag("recovery.credentials.done")
        await("the connection") { vm.connected }
        assertEquals("alice", vm.selfId)
    }

    @Test
    fun logOutWipesTheAccountAndReturnsToTheFirstScreen() {
        launchSignedIn("alice")
        val session = IdentitySessionStore(app).load("alice")!!
        // Signing in starts TorravikService once. Draining the starts here also means the check
        // after log-out sees only the starts made after this point.
        assertEquals(listOf(TorravikService.ACTION_START), serviceActions())
        // A marker file in the cache directory shows whether the wipe clears cached files.
        File(app.cacheDir, "left-over").writeText("x")
        compose.onNodeWithTagClick("tab.settings")
        tap("Connect")
        // The current repository is kept so that the fresh one after the wipe can be told apart by
        // identity.
        val wiped = vm.repository
        val key = dbKey()!!
        tap("Log Out")
        await("the wipe") { !vm.connected && vm.selfId.isEmpty() && !File(app.cacheDir, "left-over").exists() }
        // The wipe ends by opening a fresh database and reloading the emptied lists from it.
        await("the fresh database") { vm.repository.let { it != null && it !== wiped } && vm.chats.isEmpty() }
        // This is the same 500 ms of wall time as above, so that late writes have a chance to
        // appear before the stored session is checked.
        repeat(10) { await("a tick") { true }; Thread.sleep(50) }
        assertNull(IdentitySessionStore(app).load("alice"))
        // The server ended the session, and the fresh database has a key of its own.
        assertTrue(runCatching { runBlocking { harness.identity.refresh(session.sessionId, session.refreshToken) } }.isFailure)
        assertNotEquals(key, dbKey())
        assertEquals(listOf(TorravikService.ACTION_STOP), serviceActions())
        assertEquals("", SettingsRepository(app).loadSettings().selfId)
        // With no self id saved, auto-connect has no account to resume on the next start.
        assertFalse(SettingsRepository(app).loadSettings().autoConnect && SettingsRepository(app).loadSettings().selfId.isNotEmpty())
        awaitText("Sign In")
    }
}
