package org.torravik.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.components.ComponentDiscoveryService
import com.torravik.sdk.CallViewModel.CallState
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.torravik.TorravikAppViewModel
import org.torravik.attemptSilentReconnect
import org.torravik.callBack
import org.torravik.createChatAndOpen
import org.torravik.data.ForwardedMessagePayload
import org.torravik.data.IdentitySessionStore
import org.torravik.data.SessionRefresher
import org.torravik.data.TorravikDatabase
import org.torravik.data.model.Chat
import org.torravik.disconnect
import org.torravik.forwardMessages
import org.torravik.loadChats
import org.torravik.openChat
import org.torravik.push.PendingPushCall
import org.torravik.stubs.Probe
import org.torravik.stubs.RelayHarness
import org.torravik.ui.call.CallScreen
import org.torravik.ui.chats.ChatConversationScreen
import org.torravik.ui.chats.ChatItem
import org.torravik.ui.chats.ForwardMessageSheet
import org.torravik.ui.screens.CallHistoryScreen

/**
 * The conversation and the call host as the app shell shows them, Alice being the app's user on a
 * connected view model and Bob a second client of the stand-in relay.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationAndCallHostsTest {
    @get:Rule val harness = RelayHarness()
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm = TorravikAppViewModel()
    private lateinit var bob: Probe

    private fun await(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun shows(what: String) = await(what) {
        rule.onAllNodes(hasText(what, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun showsTag(tag: String) = await(tag) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun Probe.awaitNext(event: String): List<Any?> {
        var got: List<Any?>? = null
        await("$event for $name") { poll(event)?.also { got = it } != null }
        return got!!
    }

    /**
     * Long-presses the row until its menu (which always offers Select) is up: a row that
     * recomposes mid-press, as when a delivery mark arrives from the relay, restarts its gesture
     * detector and drops the press.
     */
    private fun longPress(text: String) = await("the menu of $text") {
        rule.onAllNodes(hasText("Select")).fetchSemanticsNodes().isNotEmpty() ||
            false.also { rule.onNodeWithText(text).performTouchInput { longClick() } }
    }

    private fun myText(body: String) = vm.chatItems.filterIsInstance<ChatItem.Text>().single { it.body == body }

    /**
     * The FirebaseApp that FirebaseInitProvider starts in the app, with the components the manifest
     * merger lists; the connect asks it for an FCM token (which the placeholder API key refuses
     * before any request).
     */
    private fun startFirebase() {
        if (FirebaseApp.getApps(app).isNotEmpty()) return
        val registrars = listOf(
            "com.google.firebase.FirebaseCommonKtxRegistrar",
            "com.google.firebase.datatransport.TransportRegistrar",
            "com.google.firebase.installations.FirebaseInstallationsRegistrar",
            "com.google.firebase.messaging.FirebaseMessagingRegistrar",
        )
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = ComponentDiscoveryService::class.java.name
            metaData = Bundle().apply {
                registrars.forEach {
                    putString("com.google.firebase.components:$it", "com.google.firebase.components.ComponentRegistrar")
                }
            }
        })
        FirebaseApp.initializeApp(app)
    }

    /**
     * FileProvider keeps each authority's roots for the process, and Robolectric gives each test
     * its own data dir: a test that hands out a file forgets them before and after.
     */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>)
            .clear()

    @Before
    fun connectAndShowTheChatWithBob() {
        forgetFileProviderRoots()
        startFirebase()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        SessionRefresher.forget()
        val alice = harness.signUp("alice")
        IdentitySessionStore(app).save("alice", alice.sessionId, alice.refreshToken)
        bob = harness.connect("bob")
        vm.initDatabase(app)
        vm.addr = harness.relay.addr
        vm.selfId = "alice"
        assertTrue(vm.attemptSilentReconnect(app))
        await("the connection") { vm.connected && vm.callVM != null }
        var chat by mutableStateOf<Chat?>(null)
        vm.createChatAndOpen("bob") { vm.openChat(it); chat = it }
        await("the chat") { chat != null }
        var forwarding by mutableStateOf<List<UUID>?>(null)
        // As the app shell: the call host over everything, else the open chat, else call history.
        rule.setContent {
            Box {
                val callVM = vm.callVM
                val open = chat
                when {
                    callVM != null && callVM.state !is CallState.Idle && !callVM.isCallUIMinimized ||
                        vm.pushCall != null -> CallScreen(vm)
                    open != null -> ChatConversationScreen(vm, open, { chat = null }, {}, { forwarding = it }, {})
                    else -> CallHistoryScreen(vm) { peer, kind -> vm.callBack(peer, kind ?: "audio") }
                }
                if (callVM?.isCallUIMinimized == true) CallScreen(vm)
                forwarding?.let { ids ->
                    ForwardMessageSheet(vm, "bob", { target ->
                        vm.forwardMessages(vm.chatItems.filter { it is ChatItem.Text && it.id in ids }, target)
                        forwarding = null
                    }, { forwarding = null })
                }
            }
        }
    }

    @After
    fun close() {
        forgetFileProviderRoots()
        vm.disconnect(app, persistDedup = false)
        TorravikDatabase.destroyInstance()
        PendingPushCall.onSet = null
        PendingPushCall.clear(PendingPushCall.peek()?.callId ?: "")
        FirebaseApp.getApps(app).forEach(FirebaseApp::delete)
    }

    @Test
    fun aTextGoesToThePeerAndTheirsShowsUnderTheirTypingAndPresence() {
        rule.onNodeWithTag("chat.input").performTextInput("hello bob")
        rule.onNodeWithContentDescription("Send").performClick()
        val (from, to, _, body) = bob.next("message")
        assertEquals(listOf("alice", "bob", "hello bob"), listOf(from, to, body))
        bob.client.sendDirectTyping("alice", true)
        shows("typing…")
        bob.client.sendMessage("alice", "hi alice")
        shows("hi alice")
        shows("online")
    }

    @Test
    fun editReactAndDeleteForBothReachThePeer() {
        rule.onNodeWithTag("chat.input").performTextInput("helo bob")
        rule.onNodeWithContentDescription("Send").performClick()
        val wireId = bob.next("message")[2] as String
        await("the acceptance") { myText("helo bob").serverMessageId == wireId }
        fun event() = JSONObject(bob.awaitNext("event")[0] as String)

        longPress("helo bob")
        rule.onNodeWithText("Edit").performClick()
        rule.onNodeWithTag("editMessage.text").performTextReplacement("hello bob")
        rule.onNodeWithText("Save").performClick()
        assertEquals("hello bob", event().getJSONObject("body").getJSONObject("edit").getString("text"))
        shows("edited")

        longPress("hello bob")
        rule.onNodeWithTag("reactionRow.👍").performClick()
        assertEquals("👍", event().getJSONObject("body").getJSONObject("reaction").getString("emoji"))
        showsTag("reactionChip.👍")

        longPress("hello bob")
        rule.onNodeWithText("Select").performClick()
        rule.onNodeWithText("1 selected").assertExists()
        rule.onNodeWithTag("chat.delete").performClick()
        rule.onNodeWithText("Delete for Everyone").performClick()
        assertEquals(wireId, JSONObject(bob.awaitNext("deleted")[0] as String).getString("message_id"))
        await("the row gone") { vm.chatItems.isEmpty() }
        rule.onNodeWithText("hello bob").assertDoesNotExist()
    }

    @Test
    fun aTextIsForwardedToAnotherChatAndCopied() {
        val carol = harness.connect("carol")
        runBlocking(Dispatchers.IO) { vm.repository!!.findOrCreateChat("carol") }
        vm.loadChats()
        bob.client.sendMessage("alice", "pass it on")
        shows("pass it on")

        longPress("pass it on")
        rule.onNodeWithText("Forward").performClick()
        showsTag("forwardMessage.chat.carol")
        rule.onNodeWithTag("forwardMessage.chat.carol").performClick()
        val (from, _, _, envelope) = carol.next("message")
        assertEquals("alice" to "pass it on", from to ForwardedMessagePayload.decode(envelope as String).first)

        longPress("pass it on")
        rule.onNodeWithText("Select").performClick()
        rule.onNodeWithText("Copy").performClick()
        rule.waitForIdle()
        assertEquals("pass it on", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun aFileFromThePeerDownloadsAndOpens() {
        bob.client.sendFileAsync("alice", harness.file("notes.txt", "hello".toByteArray()).path)
        shows("Download")
        rule.onNodeWithText("Download").performClick()
        shows("Open")
        rule.onNodeWithText("Open").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "org.torravik.fileprovider", view.action to view.data!!.authority)
        assertTrue(view.data!!.path!!.endsWith("notes.txt"))
    }

    @Test
    fun aPlacedCallIsAnsweredMutedMinimizedHungUpAndListed() {
        rule.onNodeWithContentDescription("Voice call").performClick()
        showsTag("call.outgoing.overlay")
        val (callId, caller, room, kind) = bob.next("invite")
        assertEquals("alice" to "audio", caller to kind)
        assertTrue(bob.client.answerCall(callId as String, room as String, "audio", 1))
        showsTag("call.active.view.voice")

        rule.onNodeWithTag("call.controls.mute").performClick()
        assertTrue(vm.callVM!!.isMicMuted)
        rule.onNodeWithContentDescription("Minimize call").performClick()
        showsTag("call.minimized.banner")
        rule.onNodeWithTag("chat.input").assertExists()
        rule.onNodeWithTag("call.minimized.banner").performClick()
        showsTag("call.controls.hangup")
        rule.onNodeWithTag("call.controls.hangup").performClick()
        assertEquals(callId, bob.awaitNext("ended")[0])

        await("the call's end") { vm.callVM!!.state is CallState.Idle }
        rule.onNodeWithContentDescription("Back").performClick()
        shows("bob")
        assertEquals(1, rule.onAllNodes(hasText("bob")).fetchSemanticsNodes().size)
    }

    @Test
    fun incomingCallsAreAcceptedAndDeclinedAndAPushedOneDeclinedToo() {
        assertTrue(bob.client.startCall("alice", "room-1", "audio"))
        val first = bob.next("inviteAck")[0]
        showsTag("call.incoming.accept")
        rule.onNodeWithTag("call.incoming.accept").performClick()
        assertEquals(first, bob.awaitNext("answered")[0])
        showsTag("call.active.view.voice")
        assertTrue(bob.client.joinCallMedia(first as String, "room-1", 1))
        assertTrue(bob.client.hangUp(1))
        await("the hang-up") { vm.callVM!!.state is CallState.Idle }

        assertTrue(bob.client.startCall("alice", "room-2", "audio"))
        val second = bob.next("inviteAck")[0]
        showsTag("call.incoming.decline")
        rule.onNodeWithTag("call.incoming.decline").performClick()
        assertEquals(listOf(second, "declined_by_callee"), bob.awaitNext("cancelled"))

        // A call pushed before the connection saw it: the decline is kept for the connection.
        val kept = mutableListOf<String>()
        val onSet = PendingPushCall.onSet
        PendingPushCall.onSet = { kept += it.action; onSet?.invoke(it) }
        vm.pushCall = PendingPushCall.Call("c-9", "bob", "audio", "room-9", PendingPushCall.ACTION_OPEN)
        showsTag("call.incoming.decline")
        rule.onNodeWithTag("call.incoming.decline").performClick()
        assertEquals(listOf(PendingPushCall.ACTION_DECLINE), kept)
        assertNull(vm.pushCall)
    }
}
