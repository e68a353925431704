package org.torravik

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import com.torravik.sdk.IdentityConnection
import com.torravik.sdk.IdentityException
import com.torravik.sdk.IdentityService
import com.torravik.sdk.OnCallStatusCallback
import com.torravik.sdk.OnChatClearedCallback
import com.torravik.sdk.OnConnectCallback
import com.torravik.sdk.OnDisconnectCallback
import com.torravik.sdk.OnEmailChangedCallback
import com.torravik.sdk.OnFileAvailableCallback
import com.torravik.sdk.OnFileCancelCallback
import com.torravik.sdk.OnFileReceivedCallback
import com.torravik.sdk.OnLogCallback
import com.torravik.sdk.OnMessageCallback
import com.torravik.sdk.OnMessageDeletedCallback
import com.torravik.sdk.OnMessageEventCallback
import com.torravik.sdk.OnPasswordChangedCallback
import com.torravik.sdk.OnProgressCallback
import com.torravik.sdk.OnPushRegisteredCallback
import com.torravik.sdk.OnUserSearchResultCallback
import com.torravik.sdk.TorravikClient
import com.torravik.sdk.TorravikConfig
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.torravik.data.DedupSeqStore
import org.torravik.data.ForwardedMessagePayload
import org.torravik.data.IdentitySessionStore
import org.torravik.data.SessionRefresher
import org.torravik.data.SettingsRepository
import org.torravik.data.TorravikDatabase
import org.torravik.push.IncomingCallWatchService
import org.torravik.push.MessageNotifier
import org.torravik.push.PendingPushCall

// ---- connection ----

/** Sign in with username and password, then open a fresh [TorravikClient]. */
fun TorravikAppViewModel.connect(ctx: Context) {
    val self = selfId.trim().lowercase()
    if (self.isBlank()) {
        connectError = "Enter your username before connecting"
        return
    }
    if (password.isBlank()) {
        connectError = "Enter your password before connecting"
        return
    }
    if (isConnecting) return // guard against rapid double-taps

    // The normalised id is stored so the later selfId comparisons in onMessage match the sender
    // ids.
    selfId = self
    usingStoredSession = false
    isConnecting = true

    viewModelScope.launch {
        try {
            val result = IdentityService(IdentityConnection(addr, skipTls)).login(
                username = self,
                password = password,
                deviceLabel = "${Build.MANUFACTURER} ${Build.MODEL}",
            )
            // Persist the long-lived session so later reconnects can mint an
            // access token without asking for the password again.
            IdentitySessionStore(ctx).save(
                userId = self,
                sessionId = result.sessionId,
                refreshToken = result.refreshToken,
            )
            SessionRefresher.forget() // new session — drop any access token cached from the previous one
            startClient(ctx, result.accessToken)
        } catch (e: Exception) {
            // isConnecting is reset so the user can retry. The double-tap guard above would
            // otherwise block every later attempt.
            isConnecting = false
            connectError = "Sign-in failed: ${e.message ?: "Unexpected response from the server"}"
            log("✗ sign-in failed: ${e.message}")
        }
    }
}

/**
 * Reconnect silently with the stored long-lived session: obtain an access token
 * from it and open the transport, without showing the login screen. Returns
 * false when no session is stored for [selfId] or a connection is already up or
 * in flight.
 */
fun TorravikAppViewModel.attemptSilentReconnect(ctx: Context, allowAuthRetry: Boolean = true): Boolean {
    val self = selfId.trim().lowercase()
    // With no stored session this returns before isConnecting is set, so nothing is left marked in
    // flight.
    if (IdentitySessionStore(ctx).load(self) == null) return false

    // Do not start a second reconnect while one is already connected or in flight.
    if (isConnecting || connected) return false

    usingStoredSession = true
    isConnecting = true

    viewModelScope.launch {
        try {
            val accessToken = SessionRefresher.accessToken(
                ctx,
                userId = self,
                addr = addr,
                skipTls = skipTls,
            )
            // Flush the dedup snapshot first so startClient() reseeds from it.
            persistDedupSnapshotNow(ctx)?.join()
            startClient(ctx, accessToken, allowAuthRetry = allowAuthRetry)
        } catch (e: Exception) {
            // Drop the stored session ONLY when it is definitively gone
            // (session_revoked — delete + log out). Every other failure
            // PRESERVES it so the next reconnect can retry.
            val revoked = (e as? IdentityException)?.code == "session_revoked"
            // A revoked session cannot be refreshed. The login screen is requested and
            // sessionEndedAlert is set instead of an error text.
            if (revoked) {
                IdentitySessionStore(ctx).delete(self)
                SessionRefresher.forget()
                usingStoredSession = false
                openConnectRequested = true
                sessionEndedAlert = true
            }
            isConnecting = false
            // A revocation is reported through sessionEndedAlert, so it gets no error text.
            connectError = if (revoked) null
                else "Couldn't reach the server — check your connection and try again"
            log("✗ silent reconnect failed (session ${if (revoked) "revoked" else "kept for retry"}): ${e.message}")
        }
    }
    // True only means an attempt was started. Its outcome arrives later through connectError or
    // the connect callbacks.
    return true
}

fun TorravikAppViewModel.connectWithExistingSession(
    context: Context,
    username: String,
    accessToken: String,
    sessionId: String,
    refreshToken: String,
) {
    // While a connection is up or in flight, the given tokens are ignored and nothing is saved.
    if (isConnecting || connected) return
    // Normalised as in connect, so sender ids match and the session is saved under the key
    // attemptSilentReconnect loads.
    val self = username.trim().lowercase()
    selfId = self
    password = ""
    usingStoredSession = true
    isConnecting = true

    IdentitySessionStore(context).save(self, sessionId, refreshToken)
    SessionRefresher.forget()
    // Positional flags: the fifth turns auto-connect on, the sixth is the saveSettings preference.
    SettingsRepository(context).saveSettings(addr, self, transport, skipTls, true, true)
    startClient(context, accessToken)
}

/**
 * Open a [TorravikClient] with an already-minted [accessToken] and wire every
 * callback. Shared by [connect] (fresh password sign-in),
 * [attemptSilentReconnect] (stored session) and [connectWithExistingSession],
 * so all paths produce an identical transport configuration.
 */
private fun TorravikAppViewModel.startClient(ctx: Context, accessToken: String, allowAuthRetry: Boolean = false) {
    // Downloads go to the app's external Downloads dir, or to its private
    // files dir when no external storage is available.
    val downloadDir = (ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        ?: ctx.filesDir).absolutePath

    // Load the persisted dedup snapshots for this identity so the new transport
    // refuses to re-deliver anything seen before. The absence of a snapshot is
    // encoded as "{}" here.
    val dedupStore = DedupSeqStore(ctx)
    // The normalisation matches the key used by persistDedupSnapshotNow and wipeAfterLogout, so
    // load, save and clear hit the same entry.
    val resumeSelf = selfId.trim().lowercase()
    val initialSeqsJson = dedupStore.loadSeqsJson(resumeSelf) ?: "{}"
    val initialCmdSeq = dedupStore.loadCmdSeq(resumeSelf)
    val initialFileSeq = dedupStore.loadFileSeq(resumeSelf)
    val initialSeenFilesJson = dedupStore.loadSeenFilesJson(resumeSelf) ?: "{}"
    val initialResyncCursorsJson = dedupStore.loadResyncCursorsJson(resumeSelf) ?: "{}"

    val c = TorravikClient(
        TorravikConfig(
            addr = addr,
            token = accessToken,
            mode = transport,
            insecure = skipTls,
            downloadDir = downloadDir,
            debug = debugMode,
            seedReceivedSeqsJson = initialSeqsJson,
            seedReceivedCmdSeq = initialCmdSeq,
            seedReceivedFileSeq = initialFileSeq,
            seedSeenFileNotifsJson = initialSeenFilesJson,
            seedResyncCursorsJson = initialResyncCursorsJson,
        )
    )
    // The old client is closed off the main thread. Its own onDisconnect sees that _client is no
    // longer itself and does nothing.
    _client?.let { old ->
        viewModelScope.launch(Dispatchers.IO) { old.close() }
    }
    _client = c
    // A client created while the app is off-screen starts in background mode.
    c.appBackground = !isAppInForeground()

    // onDisconnect and a failed connect() may both report the same loss; only
    // the first one to run reacts.
    val lossHandled = Ref.BooleanRef()

    // Register callbacks
    c.onPushRegistered = object : OnPushRegisteredCallback {
        override fun onPushRegistered(status: String, error: String) {
            viewModelScope.launch(Dispatchers.Main) { logPushRegistration(this@startClient, status, error) }
        }
    }

    c.onConnect = object : OnConnectCallback {
        override fun onConnect() {
            viewModelScope.launch(Dispatchers.Main) { handleClientConnected(this@startClient, c, ctx) }
        }
    }

    c.onDisconnect = object : OnDisconnectCallback {
        override fun onDisconnect(reason: String) {
            // A replaced client can still report a loss, so only the current client may react,
            // and only if the failing connect() below has not already reacted. Both paths run on
            // the main thread, so the shared flag needs no locking.
            viewModelScope.launch(Dispatchers.Main) {
                handleClientDisconnect(this@startClient, c, lossHandled, ctx, reason, accessToken)
            }
        }
    }

    c.onMessage = object : OnMessageCallback {
        override fun onMessage(senderId: String, targetId: String, messageId: String, body: String, timestamp: Long) {
            if (senderId.isEmpty()) {
                // No sender: not a chat message from a peer.
                viewModelScope.launch(Dispatchers.Main) { logDebugMessage(this@startClient, body) }
                return
            }
            // A message we sent is filed under its target, and a received one under its sender.
            val outgoing = senderId == selfId
            val peer = if (outgoing) targetId else senderId
            if (peer.isEmpty()) return
            // Never open a chat with ourselves.
            if (peer == selfId) return

            // Split off the forwarded-message metadata, if any.
            val (displayText, forwarded) = ForwardedMessagePayload.decode(body)
            val localId = UUID.randomUUID()

            viewModelScope.launch(Dispatchers.IO) {
                storeIncomingMessage(
                    peer, localId, messageId, outgoing, ctx, senderId, timestamp, forwarded, displayText,
                )
            }
        }
    }

    c.onFileAvailable = object : OnFileAvailableCallback {
        override fun onFileAvailable(fileId: String, filename: String, size: Long, senderId: String) {
            val localId = UUID.randomUUID()
            viewModelScope.launch(Dispatchers.IO) {
                applyFileAvailable(fileId, senderId, localId, filename, size, ctx)
            }
        }
    }

    // The two launches are independent, so the announcement does not wait for the store.
    c.onFileReceived = object : OnFileReceivedCallback {
        override fun onFileReceived(fileId: String, filename: String, localPath: String) {
            viewModelScope.launch(Dispatchers.IO) {
                storeReceivedFile(fileId, localPath)
            }
            viewModelScope.launch(Dispatchers.Main) {
                FileReceivedUpdate(this@startClient, fileId, localPath, filename).execute()
            }
        }
    }

    c.onProgress = object : OnProgressCallback {
        override fun onProgress(fileId: String, direction: String, done: Long, total: Long) {
            viewModelScope.launch(Dispatchers.Main) { ProgressUpdate(direction, done, total, fileId, this@startClient).execute() }
        }
    }

    c.onFileCancel = object : OnFileCancelCallback {
        override fun onFileCancel(fileId: String, reason: String) {
            viewModelScope.launch(Dispatchers.Main) { handleFileCancel(fileId, reason) }
        }
    }

    c.onLog = object : OnLogCallback {
        override fun onLog(level: String, msg: String) {
            viewModelScope.launch(Dispatchers.Main) { StartClientOnLogAction(this@startClient, msg, level)() }
        }
    }

    c.onPasswordChanged = object : OnPasswordChangedCallback {
        override fun onPasswordChanged(resultJson: String) {
            viewModelScope.launch(Dispatchers.Main) {
                StartClientOnPasswordChangedAction(this@startClient, ctx, resultJson)()
            }
        }
    }

    c.onUserSearchResult = object : OnUserSearchResultCallback {
        override fun onUserSearchResult(resultJson: String) {
            viewModelScope.launch(Dispatchers.Main) {
                StartClientOnUserSearchResultAction(resultJson, this@startClient)()
            }
        }
    }

    c.onEmailChanged = object : OnEmailChangedCallback {
        override fun onEmailChanged(status: String, error: String) {
            viewModelScope.launch(Dispatchers.Main) {
                StartClientOnEmailChangedAction(this@startClient, error)()
            }
        }
    }

    // A message was deleted — remove it from the named peer's thread
    // (IDs in resultJson).
    c.onMessageDeleted = object : OnMessageDeletedCallback {
        override fun onMessageDeleted(resultJson: String) {
            try {
                // A missing key throws a JSONException. The deletion is then only logged and not
                // applied.
                val obj = JSONObject(resultJson)
                val peerId = obj.getString("peer_id")
                val messageId = obj.getString("message_id")
                applyMessageDeleted(peerId, messageId)
            } catch (e: Exception) {
                Log.e("TorravikDemo", "[onMessageDeleted] parse failed: ${e.message}")
            }
        }
    }

    c.onMessageEvent = object : OnMessageEventCallback {
        override fun onMessageEvent(eventJson: String) {
            // This runs on the SDK's callback thread and is not posted to the main thread.
            applyMessageEvent(ctx, eventJson)
        }
    }

    subscribeChatStatus(client = c)

    // "Your chat with this peer was cleared" — apply it locally
    // (resultJson carries peer_id + ts + scope).
    c.onChatCleared = object : OnChatClearedCallback {
        override fun onChatCleared(resultJson: String) {
            try {
                val obj = JSONObject(resultJson)
                val peerId = obj.getString("peer_id")
                val ts = obj.getLong("ts")
                // optString gives "" when scope is absent, so scope is optional. A missing peer_id
                // or ts throws, is logged, and the clear is dropped.
                val scope = obj.optString("scope")
                applyChatCleared(peerId, ts, scope)
            } catch (e: Exception) {
                Log.e("TorravikDemo", "[onChatCleared] parse failed: ${e.message}")
            }
        }
    }

    // Connect
    viewModelScope.launch {
        try {
            c.connect()
        } catch (e: Exception) {
            // Ignore a failure of a client that has since been replaced, or a
            // loss already handled through onDisconnect.
            if (_client !== c || lossHandled.element) return@launch
            lossHandled.element = true
            connected = false
            isConnecting = false
            // e.message may be null, which leaves no error text.
            connectError = e.message
            log("✗ connect exception: ${e.message}")
            IncomingCallWatchService.setAppConnected(false)
            if (allowAuthRetry && ConnectionPolicy.isAuthRejection(e.message)
                && SettingsRepository(ctx).loadSettings().autoConnect
            ) {
                // Drop the rejected access token and retry once with a fresh one.
                SessionRefresher.invalidate(accessToken)
                // Passing allowAuthRetry = false limits this to one retry: a second auth rejection
                // ends at the error above instead of looping. startClient defaults to false, so
                // only a stored-session reconnect gets this retry.
                attemptSilentReconnect(ctx, allowAuthRetry = false)
            }
        }
    }
}

// ---- disconnect ----

/**
 * Called when the transport is lost mid-session. Unlike an explicit
 * disconnect, this keeps the user's settings and stored session, and
 * reconnects when auto-connect is enabled.
 */
internal fun TorravikAppViewModel.onConnectionLost(ctx: Context, reason: String) {
    // The reconnect path flushes its own snapshot before reseeding, so the periodic flush is not
    // needed here.
    stopDedupPersistTimer(ctx)

    connected = false
    isConnecting = false
    connectError = reason
    log("✗ disconnected: $reason")

    // The transport is gone; let the incoming-call watcher know.
    IncomingCallWatchService.setAppConnected(false)

    callVM?.onTransportDisconnected()

    // The auto-connect setting is read from persisted settings. disconnect() turns it off, so a
    // loss after an explicit disconnect does not reconnect.
    if (SettingsRepository(ctx).loadSettings().autoConnect) {
        attemptSilentReconnect(ctx)
    }
}

fun TorravikAppViewModel.persistDedupSnapshotNow(ctx: Context): Job? {
    val c = _client ?: return null
    val self = selfId.trim().lowercase()
    if (self.isBlank()) return null
    // The snapshot is read from the client on the calling thread, before the IO launch. A caller
    // that nulls or replaces _client right after still persists the old client's state.
    val seqsJson = c.exportReceivedSeqs()
    val cmdSeq = c.exportReceivedCmdSeq()
    val fileSeq = c.exportReceivedFileSeq()
    val seenFilesJson = c.exportSeenFileNotifs()
    val resyncCursorsJson = c.exportResyncCursors()
    return viewModelScope.launch(Dispatchers.IO) {
        val store = DedupSeqStore(ctx)
        store.saveSeqsJson(self, seqsJson)
        store.saveCmdSeq(self, cmdSeq)
        store.saveFileSeq(self, fileSeq)
        store.saveSeenFilesJson(self, seenFilesJson)
        store.saveResyncCursorsJson(self, resyncCursorsJson)
    }
}

/**
 * Start a background coroutine that flushes the SDK's dedup snapshots every 10
 * seconds. The timer is tied to `viewModelScope` so it is cancelled
 * automatically when the scope clears; disconnect() also cancels it explicitly
 * so a re-login gets a fresh timer rather than two.
 */
internal fun TorravikAppViewModel.startDedupPersistTimer(ctx: Context) {
    // Any earlier timer is cancelled so repeated starts never leave two loops writing.
    dedupPersistJob?.cancel()
    dedupPersistJob = viewModelScope.launch(Dispatchers.IO) {
        while (isActive) {
            // The first flush happens 10 s after start, not immediately.
            delay(10_000)
            persistDedupSnapshotNow(ctx)
        }
    }
}

/** Stop the periodic dedup-persist timer. */
internal fun TorravikAppViewModel.stopDedupPersistTimer(ctx: Context) {
    dedupPersistJob?.cancel()
    dedupPersistJob = null
}

internal fun TorravikAppViewModel.startForegroundPresence(ctx: Context) {
    val intent = Intent(ctx.applicationContext, TorravikService::class.java)
        .setAction(TorravikService.ACTION_START)
    ContextCompat.startForegroundService(ctx.applicationContext, intent)
}

internal fun TorravikAppViewModel.stopForegroundPresence(ctx: Context) {
    val intent = Intent(ctx.applicationContext, TorravikService::class.java)
        .setAction(TorravikService.ACTION_STOP)
    ctx.applicationContext.startService(intent)
}

/**
 * Disconnect the client and turn auto-connect off in the persisted settings.
 *
 * When [persistDedup] is true the outgoing client's dedup seqs are saved
 * before the reference is nulled, so the next [startClient] call reseeds from
 * a current snapshot. The periodic timer is stopped first so the last write is
 * not raced by it.
 */
fun TorravikAppViewModel.disconnect(context: Context, persistDedup: Boolean = true) {
    IncomingCallWatchService.setAppConnected(false)
    stopDedupPersistTimer(context)
    stopForegroundPresence(context)
    if (persistDedup) {
        persistDedupSnapshotNow(context)
    }
    val c = _client
    // _client is cleared before close() so the late onDisconnect from c fails the identity check
    // in startClient and does not trigger onConnectionLost or an auto-reconnect.
    _client = null
    connected = false
    isConnecting = false
    if (c != null) {
        viewModelScope.launch(Dispatchers.IO) { c.close() }
    }
    val repo = SettingsRepository(context)
    val s = repo.loadSettings()
    // Only auto-connect (the fifth flag) changes. The other values are written back as loaded.
    repo.saveSettings(s.addr, s.selfId, s.transport, s.skipTls, false, s.saveSettings)
}

/**
 * Sign out and wipe this identity's local state. When connected with a stored
 * session, the server is first asked to end it, and the wipe runs once the
 * server confirms or after a 3 s timeout; otherwise the wipe runs right away.
 */
fun TorravikAppViewModel.logoutAndWipe(context: Context) {
    // A repeat call while the server logout is in flight must not start a
    // second one.
    if (loggingOut) return

    val c = _client
    val store = IdentitySessionStore(context)
    val self = selfId.trim().lowercase()
    val session = store.load(self)
    val serverLogout =
        connected && c != null && session != null && c.identityLogout(session.sessionId)

    if (serverLogout) {
        loggingOut = true
        // Read back the saved settings and only turn auto-connect off.
        val repo = SettingsRepository(context)
        val s = repo.loadSettings()
        // Auto-connect is switched off before the wait. A connection loss during the 3 s window
        // then does not start a silent reconnect.
        repo.saveSettings(s.addr, s.selfId, s.transport, s.skipTls, false, s.saveSettings)
        log("logout: ending session on the server")
        viewModelScope.launch(Dispatchers.Main) {
            val answered = withTimeoutOrNull(3_000) {
                LogoutAndWipeConfirmedAction(this@logoutAndWipe)()
            }
            if (answered == null) {
                // No answer in time: wipe locally anyway.
                log("logout: server did not confirm, wiping locally")
            }
            // The flag is cleared before wiping so a later logout is not blocked.
            loggingOut = false
            wipeAfterLogout(context)
        }
        return
    }
    wipeAfterLogout(context)
}

/**
 * The wipe half of [logoutAndWipe]: disconnect without saving dedup state,
 * then delete the stored session, contact-sync data, dedup seqs, settings,
 * database and cache, and open a fresh database.
 */
private fun TorravikAppViewModel.wipeAfterLogout(ctx: Context) {
    // This is captured before the wipe, because selfId is cleared asynchronously on the main
    // thread while the IO work still needs the old id.
    val previousSelfId = selfId
    // Dedup state is not saved, because it is deleted a few lines below.
    disconnect(ctx, persistDedup = false)
    viewModelScope.launch(Dispatchers.IO) {
        IdentitySessionStore(ctx).delete(previousSelfId)
        // Clear the in-memory selfId so the next login prompt starts blank.
        viewModelScope.launch(Dispatchers.Main) {
            // This is posted to Main because selfId is UI state.
            selfId = ""
        }
        contactsSync?.wipe(previousSelfId)
        SessionRefresher.forget()
        // Clear the SDK's dedup seqs for the just-reset identity.
        val dedupStore = DedupSeqStore(ctx)
        val self = previousSelfId.trim().lowercase()
        dedupStore.clear(self)
        // Reset all settings keys so the next login boots clean.
        SettingsRepository(ctx).resetSettings()

        // Database wipe — close the cached instance, delete the file, clear
        // the cache dir, reset the database encryption, then re-init so the
        // repository objects exist again, pointing at a fresh file.
        TorravikDatabase.destroyInstance()
        ctx.deleteDatabase("torravik_database")
        ctx.cacheDir.deleteRecursively()
        TorravikDatabase.encryptionManager?.resetEncryption()
        initDatabase(ctx)

        viewModelScope.launch(Dispatchers.Main) {
            resetAccountState()
            wipeStoredProfile(previousSelfId)
        }
    }
}

/**
 * Check with the server whether a pushed call is still ringing: now, if a
 * client exists, and again whenever [PendingPushCall] receives a new call.
 */
internal fun TorravikAppViewModel.checkPushCallStillRinging(ctx: Context) {
    PendingPushCall.onSet = {
        viewModelScope.launch(Dispatchers.Main) { CheckPushCallStillRingingAction(this@checkPushCallStillRinging, ctx)() }
    }
    _client?.let { queryPendingPushCall(it, ctx) }
}

/**
 * A push delivered an incoming call. With a connected transport, ask the
 * server about the call; if no answer arrives within 5 s the connection is
 * treated as lost. Without one, reconnect when auto-connect is enabled.
 */
internal fun TorravikAppViewModel.onPushCallSet(ctx: Context) {
    val client = _client
    if (client != null && connected) {
        val answered = CompletableDeferred<Unit>()
        // The 5 s watchdog only runs when a query was actually sent. With no pending call, or a
        // send that fails, nothing waits.
        if (queryPendingPushCall(client, ctx) { answered.complete(Unit) }) {
            viewModelScope.launch(Dispatchers.Main) {
                val seen = withTimeoutOrNull(ConnectionPolicy.CALL_PUSH_PROBE_MS) { OnPushCallSetAliveAction(answered)() }
                // A late timeout must not tear down a client that has since been replaced,
                // disconnected or is being logged out.
                if (seen == null && _client === client && connected && !loggingOut) {
                    onConnectionLost(ctx, "no answer from the server to a call push")
                }
            }
        }
    } else if (!isConnecting && SettingsRepository(ctx).loadSettings().autoConnect) {
        attemptSilentReconnect(ctx)
    }
}

/**
 * Ask the server whether [PendingPushCall] is still ringing. Returns whether a
 * query was sent at all.
 */
private fun TorravikAppViewModel.queryPendingPushCall(
    client: TorravikClient,
    ctx: Context,
    onAnswer: (() -> Unit)? = null,
): Boolean {
    // With no pending call, the existing onCallStatus is left untouched.
    val call = PendingPushCall.peek() ?: return false

    val previous = client.onCallStatus
    // Each query wraps the callback already installed, so earlier handlers still see every status.
    // Only the status for this call's id triggers onAnswer and applyCallStatus.
    client.onCallStatus = OnCallStatusCallback { callId, state ->
        previous?.onCallStatus(callId, state)
        if (callId == call.callId) {
            // This completes the deferred directly on the callback thread, so the timeout above is
            // not delayed by the main-thread launch.
            onAnswer?.invoke()
            viewModelScope.launch(Dispatchers.Main) {
                QueryPendingPushCallAction(state, this@queryPendingPushCall, callId, ctx, call)()
            }
        }
    }
    // The wrapper stays installed even when the query could not be sent.
    return client.queryCallStatus(call.callId)
}

/** Delete the chat with the user's own id, if one exists, and refresh the chat list. */
internal fun TorravikAppViewModel.removeChatWithSelf() {
    val me = selfId
    if (me.isEmpty()) return
    viewModelScope.launch(Dispatchers.IO) {
        val repo = repository ?: return@launch
        val row = repo.findChatByPeer(me) ?: return@launch
        repo.deleteChat(row)
        // Fetch the updated chat list on IO, then apply it on the main thread.
        val updatedChats = repo.getAllChats()
        viewModelScope.launch(Dispatchers.Main) { RemoveChatWithSelfAction(this@removeChatWithSelf, updatedChats)() }
    }
}

/**
 * Post a notification (with the unread count for the badge) for a message that
 * arrived while the app is backgrounded. No-op when the app is in the
 * foreground or no repository is available.
 */
suspend fun TorravikAppViewModel.notifyIfBackground(
    ctx: Context,
    senderId: String,
    category: String,
    emoji: String = "",
) {
    if (isAppInForeground()) return
    val repo = repository ?: return
    // The badge is counted from the repository before the notification is posted.
    val badge = repo.badgeCount()
    MessageNotifier.show(ctx, senderId, category, true, badge, emoji)
}

/** True while the app's lifecycle is at least STARTED, i.e. it is visible. */
internal fun isAppInForeground(): Boolean =
    ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

/**
 * True when a message for [chatId] is already on screen — the app is in the
 * foreground AND that chat is the visible one.
 */
fun TorravikAppViewModel.isOnScreen(chatId: UUID): Boolean =
    visibleChatId == chatId && isAppInForeground()

// ---- account ----

/**
 * Ask the server for a new password, proven by the account's recovery phrase. The reply comes
 * through onPasswordChanged to [handlePasswordChangedResult].
 */
fun TorravikAppViewModel.changePassword(codeword: String) {
    changePasswordError = null
    changePasswordSucceeded = false
    isChangingPassword = _client?.changePassword(codeword) == true
    if (!isChangingPassword) changePasswordError = "Not connected to the server"
}

/**
 * Ask the server to move the account to [email], proven by the recovery phrase; it mails a
 * confirmation link there. The reply comes through onEmailChanged to [handleEmailChangedResult].
 */
fun TorravikAppViewModel.changeEmail(email: String, codeword: String) {
    changeEmailError = null
    changeEmailSucceeded = false
    isChangingEmail = _client?.changeEmail(email, codeword) == true
    if (!isChangingEmail) changeEmailError = "Not connected to the server"
}

/** The server's reply to [changePassword]: `{"status":"changed","password":…}` or an error. */
internal fun TorravikAppViewModel.handlePasswordChangedResult(ctx: Context, resultJson: String) {
    isChangingPassword = false
    val result = try { JSONObject(resultJson) } catch (_: Exception) { JSONObject() }
    val newPassword = result.optString("password")
    if (result.optString("status") == "changed" && newPassword.isNotEmpty()) {
        password = newPassword
        changePasswordSucceeded = true
    } else {
        changePasswordError = result.optString("error").ifEmpty { "Password change failed" }
    }
}

/** The server's reply to [changeEmail]: an empty [error] means the confirmation link was sent. */
internal fun TorravikAppViewModel.handleEmailChangedResult(error: String) {
    isChangingEmail = false
    if (error.isEmpty()) changeEmailSucceeded = true else changeEmailError = error
}
