/*
 * Runs the device-facing screens for a signed-in alice: call history from missed and placed calls,
 * log export and upload, notifications for messages and pushed calls, and the diagnostics page's
 * microphone and camera checks. The setup grants every permission these screens ask for. It then
 * waits until both the call view model and the database exist, since every test reads them. bob is
 * a raw client on the relay whose calls and messages start the flows, and bobsNext reads what
 * alice's app sends him while the looper runs. Audio is fed to the recorder's shadow and collected
 * from the track's shadow, with ShadowAudioTrackShorts installed as a shadow.
 */
package org.torravik.e2e

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.view.TextureView
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTouchInput
import com.google.firebase.messaging.RemoteMessage
import com.torravik.sdk.CallViewModel.CallState
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.torravik.MainActivity
import org.torravik.data.model.CallHistoryStatus
import org.torravik.push.PendingPushCall
import org.torravik.push.TorravikFirebaseMessagingService
import org.torravik.stubs.Probe
import org.torravik.stubs.ShadowAudioTrackShorts
import org.torravik.util.IncomingCallNotifier

/**
 * Diagnostics, logs, notifications and call history, each run from MainActivity as the app starts
 * it, signed in as alice against the stand-in relay, with bob as a second client.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAudioTrackShorts::class])
class DeviceAndHistoryJobsTest : AppJobs() {
    /**
     * Shadow of the notification manager, used for every check on posted notifications.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var bob: Probe

    @Before
    fun signInAsAliceAndStart() {
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        bob = harness.connect("bob")
        launchSignedIn("alice")
        await("the call view model and the database") { vm.callVM != null && vm.repository != null }
    }

    @After
    fun forgetThePushCallAndTheMicrophone() {
        // Clears a pushed call left by a test, so it does not carry over into the next one.
        PendingPushCall.peek()?.let { PendingPushCall.clear(it.callId) }
        // Removes the microphone source that the diagnostics test installs.
        ShadowAudioRecord.clearSource()
    }

    /**
     * Both Idle and Ended count as no call, so checks hold whether or not Ended has been cleared
     * yet.
     */
    private fun callEnded() = vm.callVM!!.state.let { it is CallState.Idle || it is CallState.Ended }
    /**
     * Sends the click action to the single node with this text; onNodeWithText fails when none or
     * several match.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** The next [event] bob's client receives, running the app's looper meanwhile. */
    private fun bobsNext(event: String): List<Any?> {
        var args: List<Any?>? = null
        // poll returns the event's arguments or null, and also keeps the arguments once they
        // arrive.
        await("bob's $event") { bob.poll(event)?.also { args = it } != null }
        return args!!
    }

    private fun openSettingsPage(page: String) {
        compose.onNodeWithTag("tab.settings").performClick()
        awaitText(page)
        click(page)
    }

    /** Bob rings alice and gives up before she answers: a missed call for her. */
    private fun missedCallFromBob(room: String) {
        assertTrue(bob.client.startCall("alice", room, "audio"))
        val callId = bob.next("inviteAck")[0] as String
        // Ringing means a live call state and the incoming-call notification posted under its
        // fixed id.
        await("the ringing") { !callEnded() && notifications.getNotification(IncomingCallNotifier.NOTIFICATION_ID) != null }
        assertTrue(bob.client.cancelCall(callId, room, "cancelled_by_caller"))
        // A cancel before answering leaves the state Idle and removes the notification; the
        // history then shows the call as missed.
        await("the missed call") { vm.callVM!!.state is CallState.Idle && notifications.getNotification(IncomingCallNotifier.NOTIFICATION_ID) == null }
    }

    @Test
    fun callHistoryCallsBackDeletesASelectionClearsAllAndMarksMissedCallsSeen() {
        missedCallFromBob("room-1")
        missedCallFromBob("room-2")
        val repo = vm.repository!!
        // Both missed calls count as unseen until the calls tab is opened.
        await("the unseen missed calls") { runBlocking { repo.observeUnseenMissedCallCount().first() } == 2 }
        compose.onNodeWithTag("tab.calls").performClick()
        awaitText("Missed")
        // Opening the calls tab marks them as seen.
        await("the missed calls seen") { runBlocking { repo.observeUnseenMissedCallCount().first() } == 0 }
        assertEquals(2, compose.onAllNodesWithText("bob").fetchSemanticsNodes().size)

        compose.onAllNodesWithText("bob")[0].performClick()
        // Tapping a history row calls the peer back. The invite's second and fourth arguments
        // carry the callee and the call kind.
        assertEquals(listOf("alice", "audio"), bobsNext("invite").let { listOf(it[1], it[3]) })
        await("the outgoing call") { !callEnded() }
        // Cancelling her own outgoing call adds a Cancelled row, which the selection below
        // removes.
        tapTag("call.outgoing.cancel")
        await("the hang-up") { callEnded() }

        awaitText("Cancelled")
        // A long press starts selection with that single row.
        compose.onNodeWithText("Cancelled").performTouchInput { longClick() }
        awaitText("1 selected")
        click("Delete")
        await("the deletion") { !shown("Cancelled") }
        // Only the two missed rows remain after the deletion.
        assertEquals(
            listOf(CallHistoryStatus.MISSED, CallHistoryStatus.MISSED),
            runBlocking { repo.observeCallHistory().first() }.map { it.status },
        )

        // The overflow menu holds Clear All.
        click("···")
        awaitText("Clear All")
        click("Clear All")
        awaitText("No calls yet")
        assertEquals(0, runBlocking { repo.observeCallHistory().first() }.size)
    }

    @Test
    fun logsListExportThroughTheFileProviderAndUploadToTheServer() {
        openSettingsPage("Logs")
        await("a log line") { vm.logLines.isNotEmpty() }
        // Waits until one of the log lines is rendered on screen.
        await("the log list") { vm.logLines.any(::shown) }

        click("Export")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share is a chooser whose inner intent carries the exported file's content uri as
        // EXTRA_STREAM.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("org.torravik.fileprovider", uri.authority)
        // The uri's last segment names the file in the cache directory, which must contain the
        // lines the screen shows.
        val exported = File(app.cacheDir, uri.lastPathSegment!!)
        assertTrue(exported.readText().contains(vm.logLines.first()))

        compose.onNodeWithTag("logs.sendToServer").performClick()
        awaitText("Logs sent to the server successfully.")
        // The relay received exactly one upload.
        assertEquals(1, harness.relay.diagnosticLogs.size)
        click("OK")
        await("the dialog closed") { !shown("Logs sent to the server successfully.") }
    }

    @Test
    fun aMessageInTheBackgroundNotifiesWithTheBadgeAndPushedCallsAreAnsweredAndDeclinedFromTheirNotification() {
        // While the app is open on the chat list, a message only counts as unread.
        bob.client.sendMessage("alice", "hello")
        await("the unread chat") { vm.chats.any { it.unreadCount == 1 } }
        // While the app is in the foreground, no notification is posted.
        assertEquals(0, notifications.size())
        sendTheAppToTheBackground()
        bob.client.sendMessage("alice", "are you there?")
        // Once the app is in the background, the next message does post a notification.
        await("the message notification") { notifications.size() > 0 }
        // The notification is looked up by tag and id.
        val message = notifications.getNotification("bob", 3001)
        assertEquals(1, message.number)
        // Brings the activity back to the foreground before the pushed calls.
        activity.restart().resume()

        assertTrue(bob.client.startCall("alice", "room-push", "audio"))
        val callId = bob.next("inviteAck")[0] as String
        // Action 1 answers, and action 0 declines, as the second call below shows.
        val answer = pushedCallAction(callId, "room-push", 1)
        assertEquals(MainActivity::class.java.name, answer.component!!.className)
        // The answer action's intent goes to the running activity, as tapping it would deliver.
        activity.newIntent(answer)
        // The first argument of bob's answered event is the call id.
        assertEquals(callId, bobsNext("answered")[0])
        await("the active call") { vm.callVM!!.state is CallState.Active }
        vm.callVM!!.hangUp()
        await("the hang-up") { vm.callVM!!.state is CallState.Idle }

        assertTrue(bob.client.startCall("alice", "room-push-2", "audio"))
        val second = bob.next("inviteAck")[0] as String
        activity.newIntent(pushedCallAction(second, "room-push-2", 0))
        // The decline action cancels the call toward bob with the reason declined_by_callee.
        assertEquals(listOf(second, "declined_by_callee"), bobsNext("cancelled"))
    }

    /** Hands a "call" push to the FCM service; the intent of the notification's action [index]. */
    private fun pushedCallAction(callId: String, room: String, index: Int): Intent {
        // Creates the messaging service and hands it a data-only message of category call, as a
        // push would.
        Robolectric.buildService(TorravikFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("server@fcm").setData(mapOf(
                "category" to "call", "call_id" to callId, "caller_id" to "bob", "call_kind" to "audio",
                "room_id" to room, "ring_seconds" to "30",
            )).build(),
        )
        val ringing = notifications.getNotification(IncomingCallNotifier.NOTIFICATION_ID)
        assertTrue(ringing.fullScreenIntent != null)
        // ring_seconds of 30 becomes a 30,000 ms timeout, and the notification also carries a
        // full-screen intent.
        assertEquals(30_000L, ringing.timeoutAfter)
        // savedIntent recovers the intent that the PendingIntent wraps.
        return shadowOf(ringing.actions[index].actionIntent).savedIntent
    }

    @Test
    fun diagnosticsShowsThePermissionAndFullScreenRowsPlaysTheMicrophoneRawAndThroughOpusAndRunsTheCameraPreviewWithItsLensCalibration() {
        // The host's microphone: a 440 Hz tone, one 20 ms frame per read as a real device gives it.
        var sent = 0
        // Each read sleeps 20 ms and fills the buffer with a 440 Hz sine of amplitude 8000 at 48
        // kHz. The sent counter keeps the phase continuous across reads; for example, sample 27 is
        // 8000·sin(2π·440·27/48000).
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * sin(2 * PI * 440 * sent++ / 48_000)).toInt().toShort()
                return sizeInShorts
            }
        })
        val played = mutableListOf<ByteArray>()
        // The listener runs on the playback thread, so played is appended under a lock.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(played) { played += bytes } }
        openSettingsPage("Diagnostics")
        awaitText("Microphone Test")
        assertTrue(shown("Microphone, camera, Bluetooth and notifications are allowed."))
        // This row opens the system settings page for full-screen intents.
        click("Allow full-screen calls")
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)

        // Records and plays back once as raw PCM and once through Opus, in that order.
        for (encoding in listOf("Raw PCM", "Opus encoded")) {
            click(encoding)
            click("Record")
            awaitText("Recording...")
            // 300 ms of wall time is about fifteen 20 ms reads.
            Thread.sleep(300)
            click("Stop")
            awaitText("Recording is ready for playback.")
            click("Play")
            awaitText("Playback finished.")
        }
        // Turns the bytes into little-endian 16-bit samples by masking the low byte and shifting
        // the high byte by 8; for example, bytes 0x10 and 0x02 give 0x0210, which is 528. The
        // first two writes the track received are taken as the raw and the Opus playback.
        val (raw, opus) = synchronized(played) { played.map { bytes -> ShortArray(bytes.size / 2) { (bytes[2 * it].toInt() and 0xff or (bytes[2 * it + 1].toInt() shl 8)).toShort() } } }
        // Raw PCM plays back what the microphone gave; through Opus the same tone, decoded.
        assertEquals((0 until 960).map { (8000 * sin(2 * PI * 440 * it / 48_000)).toInt().toShort() }, raw.take(960))
        // The Opus playback must last at least one frame and still reach above 2000 somewhere. It
        // must also differ from the raw samples, so it went through the codec.
        assertTrue(opus.size >= 960 && opus.any { it > 2000 } && !opus.contentEquals(raw.copyOf(opus.size)))

        // The host's two cameras, and the surface a display gives the preview's TextureView.
        val cameras = app.getSystemService(CameraManager::class.java)
        // Camera 0 faces back and camera 1 faces front, and both sensors are mounted at 270°.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            shadowOf(cameras).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
                shadowOf(it).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            })
        }
        // The preview is the only TextureView in the activity's window.
        val preview = views(activity.get().window.decorView).filterIsInstance<TextureView>().single()
        preview.setSurfaceTexture(SurfaceTexture(0))
        click("Start Camera")
        awaitText("Stop Camera")
        // A lens mounted at 270°, shown upright on an upright display and mirrored for the front one;
        // the calibration turns it further.
        assertEquals(90f to -1f, preview.rotation to preview.scaleX)
        // The front camera is shown first, and its calibration starts at 0°.
        awaitText("Front camera orientation calibration: 0°")
        click("+90°")
        awaitText("Front camera orientation calibration: 90°")
        // The +90° calibration adds to the base rotation: 90 plus 90 gives 180.
        assertEquals(180f, preview.rotation)
        click("Reset")
        awaitText("Front camera orientation calibration: 0°")
        // Reset removes the calibration, so the rotation returns to the base 90.
        assertEquals(90f, preview.rotation)
    }
}
