package org.torravik

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.torravik.sdk.CallViewModel
import com.torravik.sdk.RegistrationResult
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.torravik.data.DeliveryMark
import org.torravik.data.IdentitySessionStore
import org.torravik.data.SessionRefresher
import org.torravik.data.TorravikDatabase
import org.torravik.data.model.CallHistoryEntry
import org.torravik.data.model.CallHistoryStatus
import org.torravik.stubs.Probe
import org.torravik.stubs.RelayHarness
import org.torravik.ui.chats.ChatItem
import org.torravik.ui.chats.FileState
import org.torravik.util.IncomingCallNotifier

/** The view model's jobs through the SDK, the torravik_jni stand-in and its relay, Alice being the app's user. */
@RunWith(RobolectricTestRunner::class)
class TorravikAppViewModelTest {
    @get:Rule val harness = RelayHarness()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm = TorravikAppViewModel()
    private lateinit var alice: RegistrationResult
    private lateinit var bob: Probe

    /** Runs the main looper, where the view model applies what arrives, until [done] holds. */
    private fun await(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun Probe.awaitNext(event: String): List<Any?> {
        var got: List<Any?>? = null
        await("$event for $name") { poll(event)?.also { got = it } != null }
        return got!!
    }

    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private fun startedServiceActions() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == TorravikService::class.java.name }.map { it.action }.toList()

    private inline fun <reified T : ChatItem> item(): T = vm.chatItems.filterIsInstance<T>().single()

    @Before
    fun connectWithTheStoredSession() {
        // Firebase is set up by the manifest's provider, as at the app's start; the connect asks it
        // for an FCM token.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "org.torravik.firebaseinitprovider")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        SessionRefresher.forget()
        alice = harness.signUp("alice")
        IdentitySessionStore(app).save("alice", alice.sessionId, alice.refreshToken)
        bob = harness.connect("bob")
        vm.initDatabase(app)
        vm.addr = harness.relay.addr
        vm.selfId = "alice"
        assertTrue(vm.attemptSilentReconnect(app))
        await("the connection") { vm.connected }
    }

    @After
    fun close() {
        vm.disconnect(app, persistDedup = false)
        TorravikDatabase.destroyInstance()
        FirebaseApp.getApps(app).forEach(FirebaseApp::delete)
    }

    private fun openChatWithBob() {
        var loaded = false
        vm.createChatAndOpen("bob") { vm.openChat(it) { loaded = true } }
        await("the chat") { loaded }
    }

    @Test
    fun connectsWithTheStoredSessionKeepsTheServiceInTheForegroundAndSeesPresence() {
        assertTrue(vm.usingStoredSession)
        assertFalse(vm.isConnecting)
        assertNull(vm.connectError)
        assertEquals(listOf(TorravikService.ACTION_START), startedServiceActions())
        // The access token came from the stored session, whose refresh token the server rotated.
        assertNotEquals(alice.refreshToken, IdentitySessionStore(app).load("alice")!!.refreshToken)
        // A chat on screen asks for the peer's presence, whose last_seen comes in seconds.
        vm.chatOnScreen("bob")
        await("bob's presence") { vm.peerPresence["bob"] != null }
        val presence = vm.peerPresence.getValue("bob")
        assertTrue(presence.online)
        assertTrue(abs(System.currentTimeMillis() - presence.lastSeenMs!!) < 5_000)
    }

    @Test
    fun aTextFromThePeerIsStoredShownAndAcknowledged() {
        openChatWithBob()
        val id = bob.client.sendMessage("alice", "hi alice")
        await("the text") { vm.chatItems.isNotEmpty() }
        val shown = item<ChatItem.Text>()
        assertEquals(listOf("bob", "hi alice", id), listOf(shown.sender, shown.body, shown.serverMessageId))
        val stored = io { vm.repository!!.getMessageByServerMessageId(id) }!!
        assertEquals(listOf(shown.id, "hi alice", false), listOf(stored.id, stored.body, stored.isOutgoing))
        assertEquals(listOf("bob"), vm.chats.map { it.peerTorravikId })
        // A delivered receipt goes back once the chat has had the message a moment.
        val receipt = JSONObject(bob.awaitNext("event")[0] as String).getJSONObject("body").getJSONObject("receipt")
        assertEquals(listOf(id, "delivered"), listOf(receipt.getString("message_id"), receipt.getString("status")))
    }

    @Test
    fun aSentTextReachesThePeerAndIsAccepted() {
        openChatWithBob()
        vm.inputText = "hello bob"
        vm.send(app)
        assertEquals("", vm.inputText)
        assertEquals(DeliveryMark.PENDING, item<ChatItem.Text>().deliveryMark)
        val (from, to, id, body) = bob.next("message")
        assertEquals(listOf("alice", "bob", "hello bob"), listOf(from, to, body))
        await("the acceptance") { item<ChatItem.Text>().let { it.serverMessageId == id && it.deliveryMark == DeliveryMark.SENT } }
        val stored = io { vm.repository!!.getMessageByServerMessageId(id as String) }!!
        assertEquals(listOf("hello bob", true, null), listOf(stored.body, stored.isOutgoing, stored.pendingSince))
    }

    @Test
    fun editsReactionsAndDeletesReachThePeerAndApplyBack() {
        openChatWithBob()
        vm.inputText = "helo bob"
        vm.send(app)
        val mine = bob.next("message")[2] as String
        await("the stored text") { item<ChatItem.Text>().serverMessageId == mine }
        fun event() = JSONObject(bob.awaitNext("event")[0] as String)

        vm.editMessage(item<ChatItem.Text>().id, "hello bob")
        assertEquals(listOf("edit", mine), event().let { listOf(it.getString("kind"), it.getJSONObject("body").getJSONObject("edit").getString("message_id")) })
        await("the edit shown") { item<ChatItem.Text>().let { it.edited && it.body == "hello bob" } }
        vm.toggleReaction("👍", mine, "bob")
        assertEquals("👍", event().getJSONObject("body").getJSONObject("reaction").getString("emoji"))
        await("the reaction shown") { item<ChatItem.Text>().reactions.map { it.emoji to it.mine } == listOf("👍" to true) }
        assertTrue(vm.deleteMessage(item<ChatItem.Text>(), "for_everyone"))
        assertEquals(mine, JSONObject(bob.awaitNext("deleted")[0] as String).getString("message_id"))
        assertTrue(vm.chatItems.isEmpty())

        val theirs = bob.client.sendMessage("alice", "yo")
        await("their text") { vm.chatItems.isNotEmpty() }
        bob.client.sendMessageEdit("alice", theirs, "yo!")
        await("their edit") { item<ChatItem.Text>().body == "yo!" }
        bob.client.sendReaction("alice", theirs, "❤️", false, false)
        await("their reaction") { item<ChatItem.Text>().reactions.map { it.emoji to it.mine } == listOf("❤️" to false) }
        bob.client.deleteMessage("alice", theirs, "for_everyone")
        await("their delete") { vm.chatItems.isEmpty() }
        assertNull(io { vm.repository!!.getMessageByServerMessageId(theirs) })
    }

    @Test
    fun aFileOfferedByThePeerDownloads() {
        openChatWithBob()
        val bytes = ByteArray(150_000) { (it % 251).toByte() }
        bob.client.sendFileAsync("alice", harness.file("photo.bin", bytes).path)
        await("the file card") { vm.chatItems.isNotEmpty() }
        val offered = item<ChatItem.FileNotif>()
        assertEquals(listOf("photo.bin", 150_000L, "bob", FileState.Idle), listOf(offered.name, offered.size, offered.sender, offered.state))

        vm.downloadFile(offered.fileId)
        await("the download") { item<ChatItem.FileNotif>().state == FileState.Done }
        val path = item<ChatItem.FileNotif>().path!!
        assertArrayEquals(bytes, File(path).readBytes())
        assertTrue(vm.progress.isEmpty())
        val stored = io { vm.repository!!.getAllMessages(vm.chats.single().id) }.single()
        assertEquals(listOf("FILE_NOTIF", "DONE", path), listOf(stored.kind, stored.fileState, stored.filePath))
    }

    @Test
    fun anIncomingCallRingsAndTheCallersHangUpIsRecorded() {
        assertTrue(bob.client.startCall("alice", "room-1", "audio"))
        val callId = bob.next("inviteAck")[0] as String
        await("the ringing") { (vm.callVM?.state as? CallViewModel.CallState.Incoming)?.callId == callId }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await("the call notification") { notifications.getNotification(IncomingCallNotifier.NOTIFICATION_ID) != null }

        assertTrue(bob.client.cancelCall(callId, "room-1", "cancelled_by_caller"))
        await("the hang-up") { vm.callVM!!.state !is CallViewModel.CallState.Incoming }
        // The cancel reaches the app on the client's callback thread, which sets the state first
        // and then takes the notification down.
        await("the notification gone") { notifications.getNotification(IncomingCallNotifier.NOTIFICATION_ID) == null }
        var history = emptyList<CallHistoryEntry>()
        await("the history entry") { io { vm.repository!!.observeCallHistory().first() }.also { history = it }.isNotEmpty() }
        val entry = history.single()
        assertEquals(listOf("bob", "audio", false, CallHistoryStatus.MISSED), listOf(entry.peerTorravikId, entry.kind, entry.isOutgoing, entry.status))
    }

    @Test
    fun passwordAndEmailChangesAreProvenByTheRecoveryPhrase() {
        vm.changePassword("not the phrase")
        await("the refusal") { !vm.isChangingPassword }
        assertEquals(listOf("invalid_credentials", false), listOf(vm.changePasswordError, vm.changePasswordSucceeded))
        vm.changePassword(alice.codeword)
        assertTrue(vm.isChangingPassword)
        await("the new password") { vm.changePasswordSucceeded }
        assertNull(vm.changePasswordError)
        runBlocking { harness.identity.login("alice", vm.password, null) }

        vm.changeEmail("alice@new.example.org", alice.codeword)
        await("the confirmation mail") { vm.changeEmailSucceeded }
        assertFalse(vm.isChangingEmail)
        assertEquals("alice@new.example.org" to "confirm-email", harness.relay.outbox.last().let { it.to to it.kind })
    }

    @Test
    fun logoutEndsTheSessionAndWipesIt() {
        val session = IdentitySessionStore(app).load("alice")!!
        startedServiceActions()
        vm.logoutAndWipe(app)
        await("the wipe") { IdentitySessionStore(app).load("alice") == null && vm.selfId.isEmpty() }
        assertFalse(vm.connected)
        assertEquals(listOf(TorravikService.ACTION_STOP), startedServiceActions())
        // The server ended the session: its refresh token no longer signs in.
        assertTrue(runCatching { runBlocking { harness.identity.refresh(session.sessionId, session.refreshToken) } }.isFailure)
    }
}
