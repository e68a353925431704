/*
 * A JUnit rule that starts a relay for each test and opens SDK clients against it. before() starts
 * the relay and a temporary directory; signUp registers a user through IdentityService with the
 * token the relay keeps in its outbox; connect builds a TorravikClient for that user, routes every
 * callback into a Probe, connects and blocks until onConnect arrives. Probe keeps one queue per
 * callback name, so a test thread can wait for, poll or rule out events while SDK threads add
 * them. after() closes every client before the relay, then deletes the directory.
 */
package org.torravik.stubs

import com.torravik.sdk.IdentityConnection
import com.torravik.sdk.IdentityService
import com.torravik.sdk.OnAudioFrameCallback
import com.torravik.sdk.OnAvatarResultCallback
import com.torravik.sdk.OnCallAnsweredCallback
import com.torravik.sdk.OnCallCancelledCallback
import com.torravik.sdk.OnCallEndedCallback
import com.torravik.sdk.OnCallInviteAckCallback
import com.torravik.sdk.OnCallInviteCallback
import com.torravik.sdk.OnCallStatusCallback
import com.torravik.sdk.OnChatClearedCallback
import com.torravik.sdk.OnConnectCallback
import com.torravik.sdk.OnContactsChangesCallback
import com.torravik.sdk.OnDisconnectCallback
import com.torravik.sdk.OnEmailChangedCallback
import com.torravik.sdk.OnFileAvailableCallback
import com.torravik.sdk.OnFileCancelCallback
import com.torravik.sdk.OnFileReceivedCallback
import com.torravik.sdk.OnMessageCallback
import com.torravik.sdk.OnMessageDeletedCallback
import com.torravik.sdk.OnMessageEventCallback
import com.torravik.sdk.OnOperationErrorCallback
import com.torravik.sdk.OnPasswordChangedCallback
import com.torravik.sdk.OnProfileResultCallback
import com.torravik.sdk.OnProgressCallback
import com.torravik.sdk.OnPushRegisteredCallback
import com.torravik.sdk.OnUserSearchResultCallback
import com.torravik.sdk.OnVideoFrameCallback
import com.torravik.sdk.RegistrationResult
import com.torravik.sdk.TorravikClient
import com.torravik.sdk.TorravikConfig
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.rules.ExternalResource

/**
 * A relay for one test, with the app's own ways to sign up users (IdentityService and the mailed
 * link) and to open connected TorravikClients whose callbacks are recorded.
 */
class RelayHarness : ExternalResource() {
    /**
     * lateinit: reading relay before before() has run throws.
     */
    lateinit var relay: Relay
    /**
     * Every client opened, closed in after(); its size also numbers the download directories.
     */
    private val clients = mutableListOf<TorravikClient>()
    private lateinit var dir: File

    override fun before() {
        relay = Relay.start()
        // Holds files written by file() and every client's download directory, all deleted in
        // after().
        dir = Files.createTempDirectory("torravik-sdk-test").toFile()
    }

    override fun after() {
        // Clients close first, while the relay they are attached to is still running.
        clients.forEach(TorravikClient::close)
        relay.close()
        dir.deleteRecursively()
    }

    /**
     * A getter, so each use builds a new IdentityService over a new IdentityConnection to the
     * current relay.
     */
    val identity get() = IdentityService(IdentityConnection(relay.addr, false))

    /** The token of the last mail of [kind] sent to [email]. */
    fun mailedToken(email: String, kind: String): String = relay.outbox.last { it.to == email && it.kind == kind }.token

    /** Signs [username] up as RegistrationViewModel does: e-mail, then the link's token. */
    fun signUp(username: String): RegistrationResult = runBlocking {
        // The address is derived from the username, so the same name finds the right mail
        // afterwards; runBlocking makes both suspending calls finish before signUp returns.
        identity.submitEmail(username, "$username@example.org")
        identity.confirmRegistration(mailedToken("$username@example.org", "confirm-registration"))
    }

    /**
     * Writes the bytes into the harness directory and returns the file, which goes when the
     * directory is deleted.
     */
    fun file(name: String, bytes: ByteArray): File = File(dir, name).apply { writeBytes(bytes) }

    /** A client of [user] (a fresh sign-up by default) after its onConnect, every callback recorded. */
    fun connect(username: String, user: RegistrationResult = signUp(username)): Probe {
        // The name includes the current client count, so bob connected when one and then two
        // clients exist downloads to bob-downloads-1 and then bob-downloads-2.
        val downloads = File(dir, "$username-downloads-${clients.size}")
        // The client authenticates with the access token from registration.
        val client = TorravikClient(TorravikConfig(addr = relay.addr, token = user.accessToken, downloadDir = downloads.path))
        clients += client
        val p = Probe(client, user)
        // These callbacks are set before connect(); each records its arguments under a fixed name
        // that tests pass to next, poll or none.
        client.onConnect = OnConnectCallback { p.record("connect") }
        client.onDisconnect = OnDisconnectCallback { p.record("disconnect", it) }
        client.onMessage = OnMessageCallback { from, to, id, body, ts -> p.record("message", from, to, id, body, ts) }
        client.onFileAvailable = OnFileAvailableCallback { id, name, size, from -> p.record("fileAvailable", id, name, size, from) }
        client.onFileReceived = OnFileReceivedCallback { id, name, path -> p.record("fileReceived", id, name, path) }
        client.onProgress = OnProgressCallback { id, direction, done, total -> p.record("progress", id, direction, done, total) }
        client.onFileCancel = OnFileCancelCallback { id, reason -> p.record("fileCancel", id, reason) }
        client.onPasswordChanged = OnPasswordChangedCallback { p.record("passwordChanged", it) }
        client.onEmailChanged = OnEmailChangedCallback { status, error -> p.record("emailChanged", status, error) }
        client.onPushRegistered = OnPushRegisteredCallback { status, error -> p.record("pushRegistered", status, error) }
        client.onCallStatus = OnCallStatusCallback { id, state -> p.record("callStatus", id, state) }
        client.onUserSearchResult = OnUserSearchResultCallback { p.record("search", it) }
        client.onMessageDeleted = OnMessageDeletedCallback { p.record("deleted", it) }
        client.onChatCleared = OnChatClearedCallback { p.record("cleared", it) }
        client.onProfileResult = OnProfileResultCallback { p.record("profile", it) }
        client.onAvatarResult = OnAvatarResultCallback { json, image -> p.record("avatar", json, image) }
        client.onContactsChanges = OnContactsChangesCallback { p.record("contacts", it) }
        client.onMessageEvent = OnMessageEventCallback { p.record("event", it) }
        client.onMessageSent = { p.record("sent", it) }
        client.onDirectTyping = { peer, typing -> p.record("typing", peer, typing) }
        client.onPresence = { user, online, lastSeen -> p.record("presence", user, online, lastSeen) }
        // runBlocking waits only for connect() to return; onConnect is awaited separately at the
        // end.
        runBlocking { client.connect() }
        // Call callbacks go to the live handle, as CallViewModel sets them once connected.
        client.setOnCallInvite(OnCallInviteCallback { id, caller, room, kind -> p.record("invite", id, caller, room, kind) })
        client.setOnCallInviteAck(OnCallInviteAckCallback { id, callee, room, kind -> p.record("inviteAck", id, callee, room, kind) })
        client.setOnCallAnswered(OnCallAnsweredCallback { id, room -> p.record("answered", id, room) })
        client.setOnCallEnded(OnCallEndedCallback { id, reason -> p.record("ended", id, reason) })
        client.setOnCallCancelled(OnCallCancelledCallback { id, reason -> p.record("cancelled", id, reason) })
        client.setOnOperationError(OnOperationErrorCallback { type, message -> p.record("operationError", type, message) })
        // The ByteBuffer's remaining bytes are copied into a new array, so the recorded event
        // holds plain bytes that assertions can compare.
        client.setOnAudioFrame(OnAudioFrameCallback { stream, seq, data, pts ->
            p.record("audio", stream, seq, ByteArray(data.remaining()).also(data::get), pts)
        })
        client.setOnVideoFrame(OnVideoFrameCallback { stream, seq, data, key, pts ->
            p.record("video", stream, seq, ByteArray(data.remaining()).also(data::get), key, pts)
        })
        // Waits up to ten seconds for onConnect and throws if it never comes.
        p.next("connect")
        return p
    }
}

/** One client with the callbacks it received, by name, in arrival order. */
class Probe(val client: TorravikClient, val user: RegistrationResult) {
    /**
     * One queue per event name, created on first use by a recorder or a reader alike, so a test
     * may wait for an event before it has fired; the concurrent map and blocking queues let SDK
     * threads add while the test thread takes.
     */
    private val events = ConcurrentHashMap<String, LinkedBlockingQueue<List<Any?>>>()

    val name: String get() = user.username

    fun record(event: String, vararg args: Any?) {
        // The varargs become one list per event: record("typing", "bob", true) queues [bob, true].
        events.getOrPut(event) { LinkedBlockingQueue() }.add(args.toList())
    }

    /** Returns once the relay has handled everything this client sent before. */
    fun roundTrip() {
        // A call-status query serves as the marker, and next waits for its reply.
        client.queryCallStatus("none")
        next("callStatus")
    }

    /**
     * Takes the oldest queued event of that name, waiting up to ten seconds; on timeout it throws
     * AssertionError naming the event and the client's username.
     */
    fun next(event: String): List<Any?> =
        events.getOrPut(event) { LinkedBlockingQueue() }.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $event for $name")

    /** The next [event] already received, or null (for tests that run the main looper meanwhile). */
    fun poll(event: String): List<Any?>? = events.getOrPut(event) { LinkedBlockingQueue() }.poll()

    /**
     * Waits half a second and asserts nothing of that name arrived; an event already queued before
     * the call also fails it.
     */
    fun none(event: String) = assertNull(events.getOrPut(event) { LinkedBlockingQueue() }.poll(500, TimeUnit.MILLISECONDS))
}
