/*
 * Drives the signed-in app through its conversation with Bob and through its calls, with Bob
 * acting through his client and what reaches him read back from the Probe. Before each test, the
 * chat with bob is created and opened through the UI, so every test starts inside the
 * conversation. After each test, the pending push call and its hook are reset. The helpers wait
 * rather than assert: shows, showsTag and described poll the semantics tree, and awaitNext polls
 * Bob's events, because screen changes and Bob's receipts arrive while the test runs. The video
 * tests add cameras first and then check frames in both directions through framesToBob and
 * videoBothWays.
 */
package org.torravik.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceView
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import com.torravik.sdk.CallViewModel.CallState
import com.torravik.sdk.CallViewModel.SpeakerMode
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import org.torravik.data.ForwardedMessagePayload
import org.torravik.e2e.AppJobs
import org.torravik.loadChats
import org.torravik.push.PendingPushCall
import org.torravik.stubs.Probe
import org.torravik.ui.chats.ChatItem

/**
 * The conversation and the call host in the app's shell, Alice being the app's user (MainActivity,
 * signed in) with her chat with Bob open, and Bob a second client of the stand-in relay.
 */
@RunWith(RobolectricTestRunner::class)
class ConversationAndCallHostsTest : AppJobs() {
    /**
     * Connected anew in openTheChatWithBob before Alice signs in; tests act as Bob through client
     * and read what reached him with next, poll, awaitNext and none.
     */
    private lateinit var bob: Probe

    /**
     * Waits until some node's text contains what; substring matching lets a status such as typing…
     * or online match inside a longer line.
     */
    private fun shows(what: String) = await(what) {
        compose.onAllNodes(hasText(what, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits until at least one node carries tag; unlike onNodeWithTag, it does not fail when
     * several nodes share the tag.
     */
    private fun showsTag(tag: String) = await(tag) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The condition stores the first non-null poll result for event in got as a side effect; the
     * wait message names the event and this probe's name.
     */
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
        // Each check either finds Select and stops, or long-presses the text again and yields
        // false, so await keeps pressing until the menu holds.
        compose.onAllNodes(hasText("Select")).fetchSemanticsNodes().isNotEmpty() ||
            false.also { compose.onNodeWithText(text).performTouchInput { longClick() } }
    }

    /**
     * The println runs only once await has returned.
     */
    private fun described(what: String) = await(what) {
        compose.onAllNodesWithContentDescription(what).fetchSemanticsNodes().isNotEmpty()
    }.also { println("  < shown: $what") }

    /** The host's front and back cameras, which the app may use. */
    private fun cameras() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cameras = app.getSystemService(CameraManager::class.java)
        // Camera ids 0 and 1 face back and front; in the video tests the camera control first
        // reads Front camera.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            shadowOf(cameras).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
            })
        }
    }

    /** The next [n] video frames the app sends Bob: Annex-B access units, keyframes flagged, in time order. */
    private fun framesToBob(n: Int) = List(n) { bob.awaitNext("video") }.let { frames ->
        println("  < bob got ${frames.size} frames, pts ${frames.map { it[4] }}, keyframes ${frames.count { it[3] == true }}")
        // Index 2 holds a frame's bytes and index 3 its keyframe flag: the flag must be true
        // exactly when the bytes open with this five-byte prefix, so an unflagged frame with that
        // prefix fails as well.
        for (f in frames) assertEquals(f[3] == true, (f[2] as ByteArray).take(5) == listOf<Byte>(0, 0, 0, 1, 0x65))
        // Index 4 is the timestamp; the list must equal its sorted, deduplicated copy, so
        // timestamps strictly increase: [0, 33, 33] fails, since the distinct copy is [0, 33].
        assertEquals(frames.map { it[4] as Long }.sorted().distinct(), frames.map { it[4] })
    }

    /**
     * The app's frames reach Bob, and Bob's, timed on his media clock started at [since] (the app's
     * clock: the host's looper time), reach the surface the display gives the remote video's
     * SurfaceView, through the app's decoder.
     */
    private fun videoBothWays(since: Long) {
        // Bumped by the texture's frame-available listener each time something is drawn to it.
        var rendered = 0
        val screen = SurfaceTexture(0).apply { setOnFrameAvailableListener { rendered++ } }
        // single fails unless the window's view tree holds exactly one SurfaceView.
        val view = views(activity.get().window.decorView).filterIsInstance<SurfaceView>().single()
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() { override fun getSurface() = Surface(screen) }
        // Handing every registered callback a created surface backed by screen is what gives the
        // remote video a place to draw.
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        for (i in 0 until 5) {
            // Unit 0 uses the keyframe header byte and the rest use another one; the last byte is
            // the frame's index.
            val unit = byteArrayOf(0, 0, 0, 1, if (i == 0) 0x65 else 0x41, i.toByte())
            // Timestamps count from since on the looper clock, 50 ms apart: 2000 ms after the
            // answer they are 2000, 2050, …, 2200. Each send must return 0.
            assertEquals(0, bob.client.sendVideoFrame(1, SystemClock.uptimeMillis() - since + 50L * i, i == 0, ByteBuffer.wrap(unit)))
        }
        // All five of Bob's frames must be drawn before the app's own frames are checked.
        await("bob's 5 frames on the screen") { rendered == 5 }
        println("  < the remote surface drew $rendered of bob's frames, at ${vm.callVM!!.remoteVideoSize.value}")
        // Then ten of the app's frames must reach Bob in order, with their keyframes flagged.
        framesToBob(10)
    }

    /**
     * single throws on no match or on two rows with the same body, so each test's texts must be
     * unique within the chat.
     */
    private fun myText(body: String) = vm.chatItems.filterIsInstance<ChatItem.Text>().single { it.body == body }

    @Before
    fun openTheChatWithBob() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        bob = harness.connect("bob")
        launchSignedIn("alice")
        await("the call view model") { vm.callVM != null }
        tapTag("tab.chats")
        tapTag("chat.list.newChat")
        type("newChat.id", " bob ")
        tap("Create")
        // The input field appearing marks the conversation as open.
        showsTag("chat.input")
    }

    @After
    fun forgetThePushCall() {
        PendingPushCall.onSet = null
        PendingPushCall.clear(PendingPushCall.peek()?.callId ?: "")
    }

    @Test
    fun aTextGoesToThePeerAndTheirsShowsUnderTheirTypingAndPresenceAndTheirEditsApply() {
        // The presence's last_seen comes in seconds.
        await("bob's presence") { vm.peerPresence["bob"]?.lastSeenMs?.let { Math.abs(System.currentTimeMillis() - it) < 5_000 } == true }
        compose.onNodeWithTag("chat.input").performTextInput("hello bob")
        compose.onNodeWithContentDescription("Send").performClick()
        // The message event holds sender, recipient, the wire id (skipped here) and the body.
        val (from, to, _, body) = bob.next("message")
        assertEquals(listOf("alice", "bob", "hello bob"), listOf(from, to, body))
        bob.client.sendDirectTyping("alice", true)
        shows("typing…")
        // sendMessage returns the id of Bob's message, which his edit, reaction and deletion below
        // name.
        val theirs = bob.client.sendMessage("alice", "hi alice")
        shows("hi alice")
        shows("online")
        bob.client.sendMessageEdit("alice", theirs, "hi there alice")
        shows("hi there alice")
        bob.client.sendReaction("alice", theirs, "❤️", false, false)
        showsTag("reactionChip.❤️")
        bob.client.deleteMessage("alice", theirs, "for_everyone")
        // A deletion for everyone takes Bob's text out of the chat items, not only off the screen.
        await("their delete") { vm.chatItems.none { it is ChatItem.Text && it.sender == "bob" } }
    }

    @Test
    fun editReactAndDeleteForBothReachThePeer() {
        compose.onNodeWithTag("chat.input").performTextInput("helo bob")
        compose.onNodeWithContentDescription("Send").performClick()
        // Index 2 of the message event is the wire id, which the acceptance, the deletion event
        // and the row must agree on.
        val wireId = bob.next("message")[2] as String
        // The edit and deletion below act on a row that already carries the relay's id and the
        // SENT mark.
        await("the acceptance") { myText("helo bob").let { it.serverMessageId == wireId && it.deliveryMark == org.torravik.data.DeliveryMark.SENT } }
        // Parses the next raw event Bob gets as JSON; the edit and the reaction each arrive as
        // one.
        fun event() = JSONObject(bob.awaitNext("event")[0] as String)

        // The typo is corrected through the row menu's Edit, whose event carries the new text
        // under body.edit.text.
        longPress("helo bob")
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithTag("editMessage.text").performTextReplacement("hello bob")
        compose.onNodeWithText("Save").performClick()
        assertEquals("hello bob", event().getJSONObject("body").getJSONObject("edit").getString("text"))
        shows("edited")

        longPress("hello bob")
        // The menu's reaction row sends the emoji under body.reaction.emoji and adds a chip for
        // it.
        compose.onNodeWithTag("reactionRow.👍").performClick()
        assertEquals("👍", event().getJSONObject("body").getJSONObject("reaction").getString("emoji"))
        showsTag("reactionChip.👍")

        longPress("hello bob")
        // Select enters selection mode with this row, which the bar confirms as 1 selected before
        // the delete for everyone.
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("1 selected").assertExists()
        compose.onNodeWithTag("chat.delete").performClick()
        compose.onNodeWithText("Delete for Everyone").performClick()
        // Bob's deleted event names the same wire id as the original message.
        assertEquals(wireId, JSONObject(bob.awaitNext("deleted")[0] as String).getString("message_id"))
        // The chat held only this text, so its items end empty.
        await("the row gone") { vm.chatItems.isEmpty() }
        compose.onNodeWithText("hello bob").assertDoesNotExist()
    }

    @Test
    fun aTextIsForwardedToAnotherChatAndCopied() {
        val carol = harness.connect("carol")
        // Carol's chat is created straight in the repository on an IO thread, and loadChats
        // refreshes the list the forward picker shows.
        runBlocking(Dispatchers.IO) { vm.repository!!.findOrCreateChat("carol") }
        vm.loadChats()
        bob.client.sendMessage("alice", "pass it on")
        shows("pass it on")

        longPress("pass it on")
        compose.onNodeWithText("Forward").performClick()
        showsTag("forwardMessage.chat.carol")
        compose.onNodeWithTag("forwardMessage.chat.carol").performClick()
        // Carol gets the forward from alice; its body is an envelope whose decoded first part is
        // the original text.
        val (from, _, _, envelope) = carol.next("message")
        assertEquals("alice" to "pass it on", from to ForwardedMessagePayload.decode(envelope as String).first)

        longPress("pass it on")
        // Copy is offered from selection mode; waitForIdle lets the copy land before the clipboard
        // is read.
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("Copy").performClick()
        compose.waitForIdle()
        assertEquals("pass it on", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun aFileFromThePeerDownloadsAndOpens() {
        // Bob sends a file made by the harness; the row offers Download, then Open once the file
        // is fetched.
        bob.client.sendFileAsync("alice", harness.file("notes.txt", "hello".toByteArray()).path)
        shows("Download")
        compose.onNodeWithText("Download").performClick()
        shows("Open")
        compose.onNodeWithText("Open").performClick()
        // Open starts a chooser wrapping a VIEW intent whose uri comes from the app's file
        // provider and points at the received notes.txt.
        val chooser = shadowOf(app).nextStartedActivity
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "org.torravik.fileprovider", view.action to view.data!!.authority)
        assertTrue(view.data!!.path!!.endsWith("notes.txt"))
    }

    @Test
    fun aFilePickedAsAContentUriReachesThePeerByteForByte() {
        // 150,000 bytes of i*31 wrapped to a byte, so a shifted, truncated or reordered copy fails
        // the final comparison: byte 9 is 279, stored as 23.
        val bytes = ByteArray(150_000) { (it * 31).toByte() }
        // Written under filesDir and handed back as a content uri through the app's file provider,
        // as a picker would return it.
        val picked = File(app.filesDir, "report.bin").apply { writeBytes(bytes) }
        compose.onNodeWithContentDescription("Attach").performClick()
        val pick = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // receiveResult delivers the pick as an OK result to the GET_CONTENT request that the
        // Attach button started.
        shadowOf(activity.get()).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "org.torravik.fileprovider", picked)))
        // fileAvailable gives the file id, name, size and sender.
        val (fileId, name, size, from) = bob.awaitNext("fileAvailable")
        assertEquals(listOf("report.bin", bytes.size.toLong(), "alice"), listOf(name, size, from))
        // Bob downloads the file, and index 2 of fileReceived is the path of his copy.
        assertTrue(bob.client.downloadFile(fileId as String))
        assertArrayEquals(bytes, File(bob.awaitNext("fileReceived")[2] as String).readBytes())
    }

    @Test
    fun aMutedChatPostsNoNotificationInTheBackground() {
        compose.onNodeWithContentDescription("Chat menu").performClick()
        compose.onNodeWithText("Mute").performClick()
        // The mute must be stored before the app goes to the background.
        await("the chat muted") { vm.chats.single().isMuted }
        sendTheAppToTheBackground()
        bob.client.sendMessage("alice", "psst")
        // The unread count shows that the message arrived while the app was in the background.
        await("the unread message") { vm.chats.single().unreadCount == 1 }
        // The main looper then runs 500 ms further, so a notification posted with a delay would
        // still be counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).size())
    }

    @Test
    fun aPlacedCallIsAnsweredMutedMinimizedHungUpAndListed() {
        compose.onNodeWithContentDescription("Voice call").performClick()
        showsTag("call.outgoing.overlay")
        // The invite carries the call id, caller, room and kind; Bob answers with the id and the
        // room.
        val (callId, caller, room, kind) = bob.next("invite")
        assertEquals("alice" to "audio", caller to kind)
        // An answer to another call leaves this one ringing.
        await("the ringing") { vm.callVM!!.state is CallState.Outgoing }
        vm.callVM!!.onCallAnswered("another-call")
        assertTrue(vm.callVM!!.state is CallState.Outgoing)
        // Bob answers with the invite's call id and room, and the voice call view appears.
        assertTrue(bob.client.answerCall(callId as String, room as String, "audio", 1))
        showsTag("call.active.view.voice")

        // Mute sets the call's mic-muted flag.
        compose.onNodeWithTag("call.controls.mute").performClick()
        assertTrue(vm.callVM!!.isMicMuted)
        // Two speaker taps from the starting mode land on MUTED.
        tapTag("call.controls.speaker")
        tapTag("call.controls.speaker")
        assertEquals(SpeakerMode.MUTED, vm.callVM!!.speakerMode.value)
        // Minimizing leaves a banner over the conversation, whose input stays in the tree; tapping
        // the banner brings the controls back.
        compose.onNodeWithContentDescription("Minimize call").performClick()
        showsTag("call.minimized.banner")
        compose.onNodeWithTag("chat.input").assertExists()
        compose.onNodeWithTag("call.minimized.banner").performClick()
        showsTag("call.controls.hangup")
        compose.onNodeWithTag("call.controls.hangup").performClick()
        // Hanging up sends Bob an ended event naming the call.
        assertEquals(callId, bob.awaitNext("ended")[0])

        await("the call's end") { vm.callVM!!.state is CallState.Idle }
        // The next call starts on the default speaker mode, as its new playback does.
        assertEquals(SpeakerMode.QUIET, vm.callVM!!.speakerMode.value)
        // Back leaves the conversation; the calls tab then lists the ended call under the peer's
        // id.
        compose.onNodeWithContentDescription("Back").performClick()
        tapTag("tab.calls")
        shows("bob")
        // Exactly one node reads bob in full, so the call is listed once.
        assertEquals(1, compose.onAllNodes(hasText("bob")).fetchSemanticsNodes().size)
    }

    @Test
    fun aPlacedVideoCallCarriesVideoBothWaysItsCameraTurnsFrontBackOffAndItHangsUp() {
        cameras()
        compose.onNodeWithContentDescription("Video call").performClick()
        val (callId, caller, room, kind) = bob.next("invite")
        assertEquals("alice" to "video", caller to kind)
        // The looper time at the answer is the origin of Bob's media clock in videoBothWays.
        val answered = SystemClock.uptimeMillis()
        assertTrue(bob.client.answerCall(callId as String, room as String, "video", 1))
        showsTag("call.active.view.video")
        videoBothWays(answered)

        // Each tap on the camera control moves it from front to back, to off and to front again,
        // and its content description names the current camera and the next step.
        described("Front camera, tap for back")
        tapTag("call.controls.camera")
        described("Back camera, tap to turn off")
        // Five frames after the switch show the back camera still sending.
        framesToBob(5)
        tapTag("call.controls.camera")
        described("Camera off, tap for front")
        // While the camera is off, 300 ms of real time lets frames already in flight arrive; they
        // are drained, and after that none may be waiting.
        Thread.sleep(300)
        while (bob.poll("video") != null) {}
        bob.none("video")
        println("  < no frames for bob while the camera is off")
        tapTag("call.controls.camera")
        described("Front camera, tap for back")
        // Turning the front camera back on resumes sending.
        framesToBob(5)

        tapTag("call.controls.hangup")
        assertEquals(callId, bob.awaitNext("ended")[0])
        await("the call's end") { vm.callVM!!.state is CallState.Idle }
    }

    @Test
    fun anIncomingVideoCallAcceptedCarriesVideoBothWaysUntilThePeerHangsUp() {
        cameras()
        // Bob calls; inviteAck returns the call id that his later events and media join use.
        assertTrue(bob.client.startCall("alice", "room-1", "video"))
        val callId = bob.next("inviteAck")[0] as String
        tapTag("call.incoming.accept")
        val answered = SystemClock.uptimeMillis()
        assertEquals(callId, bob.awaitNext("answered")[0])
        // Alice's acceptance reaches Bob as answered, after which he joins the media for that call
        // and room.
        assertTrue(bob.client.joinCallMedia(callId, "room-1", 1))
        showsTag("call.active.view.video")
        videoBothWays(answered)
        // Bob's hang-up alone ends the call and returns the call state to Idle.
        assertTrue(bob.client.hangUp(1))
        await("the hang-up") { vm.callVM!!.state is CallState.Idle }
    }

    @Test
    fun incomingCallsAreAcceptedAndDeclinedAndAPushedOneDeclinedToo() {
        assertTrue(bob.client.startCall("alice", "room-1", "audio"))
        val first = bob.next("inviteAck")[0]
        showsTag("call.incoming.accept")
        // The first call is accepted, joined and hung up by Bob, leaving the state Idle before the
        // second invite.
        compose.onNodeWithTag("call.incoming.accept").performClick()
        assertEquals(first, bob.awaitNext("answered")[0])
        showsTag("call.active.view.voice")
        assertTrue(bob.client.joinCallMedia(first as String, "room-1", 1))
        assertTrue(bob.client.hangUp(1))
        await("the hang-up") { vm.callVM!!.state is CallState.Idle }

        assertTrue(bob.client.startCall("alice", "room-2", "audio"))
        val second = bob.next("inviteAck")[0]
        showsTag("call.incoming.decline")
        compose.onNodeWithTag("call.incoming.decline").performClick()
        // Declining the second call sends Bob cancelled with its id and the reason
        // declined_by_callee.
        assertEquals(listOf(second, "declined_by_callee"), bob.awaitNext("cancelled"))

        // A call pushed before the connection saw it: the decline is kept for the connection.
        val kept = mutableListOf<String>()
        val onSet = PendingPushCall.onSet
        // The hook records each action and still calls the hook set before it, which
        // forgetThePushCall restores.
        PendingPushCall.onSet = { kept += it.action; onSet?.invoke(it) }
        // Setting pushCall with ACTION_OPEN shows the incoming call without any invite from the
        // connection.
        vm.pushCall = PendingPushCall.Call("c-9", "bob", "audio", "room-9", PendingPushCall.ACTION_OPEN)
        showsTag("call.incoming.decline")
        compose.onNodeWithTag("call.incoming.decline").performClick()
        // The decline is handed on as a single ACTION_DECLINE, and the pending push call is
        // cleared.
        assertEquals(listOf(PendingPushCall.ACTION_DECLINE), kept)
        assertNull(vm.pushCall)
    }
}
