/*
 * Wraps a native messaging and calling client behind a Kotlin API that keeps one native handle.
 * connect creates the client from the config, registers callbacks, restores saved sequence and
 * cursor state, and then opens the connection. Later methods pass the handle to a native function,
 * and most turn an integer status into a Boolean. The export methods read state back for the app
 * to save and feed into the next config's seed fields. close releases the native client and sets
 * the handle back to 0, which the guarded setters and exports test.
 */
package com.torravik.sdk

import android.util.Log
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * SDK client backed by the native torravik_jni library.
 */
class TorravikClient(private val cfg: TorravikConfig) {

    companion object {
        /**
         * Loading the library in the companion's initializer runs when TorravikClient is first
         * initialized, before any external method can be called. If loading fails, it surfaces as
         * an UnsatisfiedLinkError at that point.
         */
        init { System.loadLibrary("torravik_jni") }

        /**
         * Log tag used by every Log call in this class.
         */
        private const val TAG = "TorravikSDK"
    }

    /**
     * Zero means there is no native client. connect sets it from nativeNew and close resets it.
     * The guarded callback setters, appBackground and the export methods compare it with 0 to
     * decide whether to call native code.
     */
    private var handle: Long = 0

    /**
     * The eight callbacks from here to onLog are read only once, when connect passes them to
     * nativeConnect. Assigning them after connect does not reach the native side through this
     * class.
     */
    var onConnect: OnConnectCallback? = null
    var onDisconnect: OnDisconnectCallback? = null
    var onMessage: OnMessageCallback? = null
    var onFileAvailable: OnFileAvailableCallback? = null
    var onFileReceived: OnFileReceivedCallback? = null
    var onProgress: OnProgressCallback? = null
    var onFileCancel: OnFileCancelCallback? = null
    var onLog: OnLogCallback? = null
    /**
     * The guarded properties store the value and forward it to native only when a client exists.
     * Values assigned before connect are registered by connect itself, right after nativeNew.
     */
    var onPasswordChanged: OnPasswordChangedCallback? = null
        set(value) {
            field = value
            if (handle != 0L) nativeSetOnPasswordChanged(handle, value)
        }
    var onEmailChanged: OnEmailChangedCallback? = null
        set(value) {
            field = value
            if (handle != 0L) nativeSetOnEmailChanged(handle, value)
        }
    var onPushRegistered: OnPushRegisteredCallback? = null
        set(value) {
            field = value
            if (handle != 0L) nativeSetOnPushRegistered(handle, value)
        }
    /**
     * connect registers a wrapper that looks up this property on every event. Assigning it after
     * connect hands the new value directly to native, replacing that wrapper.
     */
    var onCallStatus: OnCallStatusCallback? = null
        set(value) {
            field = value
            if (handle != 0L) nativeSetOnCallStatus(handle, value)
        }
    var onUserSearchResult: OnUserSearchResultCallback? = null
        set(value) {
            field = value
            if (handle != 0L) nativeSetOnUserSearchResult(handle, value)
        }
    var onMessageDeleted: OnMessageDeletedCallback? = null
        set(value) {
            field = value
            if (handle != 0L) nativeSetOnMessageDeleted(handle, value)
        }
    var onChatCleared: OnChatClearedCallback? = null
        set(value) {
            field = value
            if (handle != 0L) nativeSetOnChatCleared(handle, value)
        }
    /**
     * These call callbacks can be changed only through the setOn… methods, which register with
     * native at once using the current handle. connect does not register them again, so a value
     * set while handle is 0 is not passed to native later.
     */
    var onCallAnsweredCallback: OnCallAnsweredCallback? = null;  private set
    var onCallEndedCallback: OnCallEndedCallback? = null;        private set
    var onCallTimeoutCallback: OnCallTimeoutCallback? = null;    private set
    var onCallEscalationFailedCallback: OnCallEscalationFailedCallback? = null; private set
    var onOperationErrorCallback: OnOperationErrorCallback? = null; private set
    /**
     * connect registers adapters that turn native UTF-8 bytes into Strings and look these
     * properties up at event time. They can be assigned before or after connect without another
     * registration.
     */
    var onProfileResult: OnProfileResultCallback? = null
    var onAvatarResult: OnAvatarResultCallback? = null
    var onContactsChanges: OnContactsChangesCallback? = null
    var onMessageEvent: OnMessageEventCallback? = null
    /**
     * Fired with the message id for chat-status "sent" frames. Chat-status
     * frames are unwrapped by dispatchChatStatus, not routed through
     * [onMessageEvent]; it calls [onMessageSent] / [onDirectTyping] / [onPresence].
     */
    var onMessageSent: ((id: String) -> Unit)? = null
    /** 1:1 typing indicator, fired with the peer id. */
    var onDirectTyping: ((peerId: String, typing: Boolean) -> Unit)? = null
    /** Presence update: user id, online flag and last_seen value. */
    var onPresence: ((userId: String, online: Boolean, lastSeenSec: Long) -> Unit)? = null

    // P2P 呼叫回調
    var onCallInviteCallback: OnCallInviteCallback? = null; private set
    var onCallInviteAckCallback: OnCallInviteAckCallback? = null; private set
    var onCallRedirectCallback: OnCallRedirectCallback? = null; private set
    var onAudioFrameCallback: OnAudioFrameCallback? = null; private set
    var onVideoFrameCallback: OnVideoFrameCallback? = null; private set
    var onCallCancelledCallback: OnCallCancelledCallback? = null; private set

    /**
     * Runs on the IO dispatcher. It reports failure by throwing, never by returning false, so the
     * true result only marks success. The order is: create the client, register callbacks, seed
     * state, then call nativeConnect, so native has the callbacks and restored state before
     * connecting starts.
     */
    suspend fun connect(): Boolean = withContext(Dispatchers.IO) {
        val cfgJson = toJson(cfg)
        Log.d(TAG, "[connect] starting addr=${cfg.addr} mode=${cfg.mode} insecure=${cfg.insecure} debug=${cfg.debug}")
        // If nativeNew returns 0, the throw below leaves handle at 0, and the guarded setters and
        // exports keep treating the client as absent.
        handle = nativeNew(cfgJson)
        if (handle == 0L) {
            Log.e(TAG, "[connect] NewClient returned 0")
            throw RuntimeException("Failed to create client — NewClient returned 0")
        }
        // Pre-connect callback registration
        nativeSetOnPasswordChanged(handle, onPasswordChanged)
        nativeSetOnEmailChanged(handle, onEmailChanged)
        nativeSetOnPushRegistered(handle, onPushRegistered)
        // This wrapper reads onCallStatus at call time instead of capturing it, so assignments
        // made after connect but before an event still take effect.
        nativeSetOnCallStatus(handle, OnCallStatusCallback { callId, status ->
            onCallStatus?.onCallStatus(callId, status)
        })
        nativeSetOnUserSearchResult(handle, onUserSearchResult)
        nativeSetOnMessageDeleted(handle, onMessageDeleted)
        nativeSetOnChatCleared(handle, onChatCleared)
        // Pushes any appBackground value that was stored while handle was still 0.
        nativeSetAppBackground(handle, appBackground)
        nativeSetOnProfileResult(handle, NativeProfileCallbacks.Json { bytes ->
            onProfileResult?.onProfileResult(String(bytes, Charsets.UTF_8))
        })
        nativeSetOnAvatarResult(handle, NativeProfileCallbacks.Avatar { jsonBytes, imageData ->
            onAvatarResult?.onAvatarResult(String(jsonBytes, Charsets.UTF_8), imageData)
        })
        nativeSetOnContactsChanges(handle, NativeProfileCallbacks.Json { bytes ->
            onContactsChanges?.onContactsChanges(String(bytes, Charsets.UTF_8))
        })
        nativeSetOnMessageEvent(handle, NativeProfileCallbacks.Json { bytes ->
            onMessageEvent?.onMessageEvent(String(bytes, Charsets.UTF_8))
        })
        // Chat-status frames go to dispatchChatStatus instead of a public callback, which splits
        // them into onMessageSent, onDirectTyping and onPresence.
        nativeSetOnChatStatus(handle, NativeProfileCallbacks.Json { bytes ->
            dispatchChatStatus(bytes)
        })
        // Seeding is skipped for blank text and for "{}". These are the same defaults the export
        // methods return when there is no client, so a save-and-restore round trip with no client
        // seeds nothing.
        if(cfg.seedReceivedSeqsJson.isNotBlank() && cfg.seedReceivedSeqsJson != "{}"){
            nativeSeedReceivedSeqs(handle, cfg.seedReceivedSeqsJson)
        }
        // A value of 0 or below leaves the native default. For example, a saved 0 is skipped and a
        // saved 42 is passed on.
        if(cfg.seedReceivedCmdSeq > 0L){
            nativeSeedReceivedCmdSeq(handle, cfg.seedReceivedCmdSeq)
        }
        if(cfg.seedReceivedFileSeq > 0L){
            nativeSeedReceivedFileSeq(handle, cfg.seedReceivedFileSeq)
        }
        if(cfg.seedSeenFileNotifsJson.isNotBlank() && cfg.seedSeenFileNotifsJson != "{}"){
            nativeSeedSeenFileNotifs(handle, cfg.seedSeenFileNotifsJson)
        }
        // Restore the persistent resync-gap cursors before connecting.
        if(cfg.seedResyncCursorsJson.isNotBlank() && cfg.seedResyncCursorsJson != "{}"){
            nativeSeedResyncCursors(handle, cfg.seedResyncCursorsJson)
        }
        Log.d(TAG, "[connect] NewClient returned handle=$handle, calling nativeConnect...")
        // A nonzero code is an error. handle stays set to the created client in that case and is
        // not cleared here.
        val err = nativeConnect(handle, onConnect, onDisconnect, onMessage, onFileAvailable, onFileReceived, onProgress, onFileCancel, onLog)
        if (err != 0) {
            Log.e(TAG, "[connect] nativeConnect returned error code: $err")
            // Prefer the native error text over the bare error code.
            val msg = nativeLastConnectError(handle).takeIf { it.isNotBlank() }
                ?: "Connect failed with error code: $err"
            throw RuntimeException(msg)
        }
        Log.d(TAG, "[connect] nativeConnect returned 0 (success)")
        true
    }

    /**
     * Returns the message id that native reports as used, and logs only the text length.
     */
    fun sendMessage(target: String, text: String): String {
        Log.d(TAG, "[sendMessage] handle=$handle target=$target textLen=${text.length}")
        val usedID = nativeSendText(handle, target, text)
        Log.d(TAG, "[sendMessage] usedID=$usedID")
        return usedID
    }

    /**
     * Edit and reaction content goes to native as UTF-8 bytes, while plain text sends and receipts
     * pass Strings.
     */
    fun sendMessageEdit(target: String, messageId: String, text: String): String =
        nativeSendMessageEdit(handle, target, messageId, text.toByteArray(Charsets.UTF_8))

    fun sendReaction(target: String, messageId: String, emoji: String, remove: Boolean, peerMessage: Boolean): String =
        nativeSendReaction(handle, target, messageId, emoji.toByteArray(Charsets.UTF_8), remove, peerMessage)

    fun sendReceipt(target: String, messageId: String, status: String): String =
        nativeSendReceipt(handle, target, messageId, status)

    /** Sends a direct typing indicator to peer. */
    fun sendDirectTyping(peer: String, typing: Boolean): Boolean {
        // True only for a native return of exactly 0. Every other code gives false.
        return nativeSendDirectTyping(handle, peer, typing) == 0
    }

    fun queryPresence(peer: String): Boolean {
        return nativeQueryPresence(handle, peer) == 0
    }

    /**
     * Unwraps one chat-status push and routes the inner payload to the
     * right high-level callback by its "type".
     */
    private fun dispatchChatStatus(bytes: ByteArray) {
        // Input that is not a JSON object is dropped without a callback. An unrecognised or
        // missing "type" matches no branch and is also ignored.
        val obj = try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (_: JSONException) { return }
        when (obj.optString("type")) {
            "sent" -> {
                // optString returns "" for a missing key. takeIf turns that into null, so no sent
                // callback fires without an id.
                val id = obj.optString("message_id").takeIf { it.isNotEmpty() }
                if (id != null) onMessageSent?.invoke(id)
            }
            "typing" -> {
                val rid = obj.optString("room_id")
                // A nonempty room_id marks group typing, which returns here before any callback
                // runs.
                if (rid.isNotEmpty()) return // group typing is ignored
                val pid = obj.optString("user_id").takeIf { it.isNotEmpty() } ?: return
                // optBoolean gives false when "typing" is missing, so a frame with only a user_id
                // reports typing stopped.
                onDirectTyping?.invoke(pid, obj.optBoolean("typing"))
            }
            "presence" -> {
                val uid = obj.optString("user_id").takeIf { it.isNotEmpty() } ?: return
                // Missing fields fall back to offline and a last_seen of 0, for example
                // {"type":"presence","user_id":"u1"} gives (u1, false, 0).
                onPresence?.invoke(uid, obj.optBoolean("online"), obj.optLong("last_seen"))
            }
        }
    }

    /**
     * Same rule as the other Boolean wrappers: only a native 0 gives true.
     */
    fun sendToRoom(room: String, text: String): Boolean {
        return nativeSendToRoom(handle, room, text) == 0
    }

    /** Non-blocking: triggers async file upload, results come through callbacks. */
    fun sendFileAsync(target: String, localPath: String) {
        Log.d(TAG, "[sendFileAsync] handle=$handle target=$target path=$localPath")
        nativeSendFile(handle, target, localPath)
        Log.d(TAG, "[sendFileAsync] nativeSendFile returned")
    }

    /** Uploads a diagnostic log file. */
    fun sendDiagnosticLogAsync(localPath: String) {
        Log.d(TAG, "[sendDiagnosticLogAsync] handle=$handle path=$localPath")
        nativeSendDiagnosticLog(handle, localPath)
        Log.d(TAG, "[sendDiagnosticLogAsync] nativeSendDiagnosticLog returned")
    }

    /**
     * The Boolean covers only the native return code (0 gives true). File content and progress
     * come through the callbacks given to nativeConnect.
     */
    fun downloadFile(fileId: String): Boolean {
        Log.d(TAG, "[downloadFile] handle=$handle fileId=$fileId")
        val result = nativeDownload(handle, fileId)
        Log.d(TAG, "[downloadFile] result=$result")
        return result == 0
    }

    fun cancelUpload(fileId: String): Boolean {
        Log.d(TAG, "[cancelUpload] handle=$handle fileId=$fileId")
        val result = nativeCancelUpload(handle, fileId)
        Log.d(TAG, "[cancelUpload] result=$result")
        return result == 0
    }

    fun cancelDownload(fileId: String): Boolean {
        Log.d(TAG, "[cancelDownload] handle=$handle fileId=$fileId")
        val result = nativeCancelDownload(handle, fileId)
        Log.d(TAG, "[cancelDownload] result=$result")
        return result == 0
    }

    // ─── P2P Call API ───────────────────────
    fun startCall(calleeId: String, roomId: String, kind: String): Boolean {
        Log.d(TAG, "[startCall] handle=$handle callee=$calleeId room=$roomId kind=$kind")
        val ret = nativeStartCall(handle, calleeId, roomId, kind)
        Log.d(TAG, "[startCall] returned $ret")
        // Call methods count any non-negative native return as success, unlike the == 0 rule used
        // elsewhere. For example, 5 gives true and -1 gives false.
        return ret >= 0
    }

    fun answerCall(callId: String, roomId: String, kind: String, streamId: Int): Boolean {
        Log.d(TAG, "[answerCall] handle=$handle callId=$callId room=$roomId kind=$kind streamId=$streamId")
        val ret = nativeAnswerCall(handle, callId, roomId, kind, streamId)
        Log.d(TAG, "[answerCall] returned $ret")
        return ret >= 0
    }

    fun hangUp(streamId: Int): Boolean {
        Log.d(TAG, "[hangUp] handle=$handle streamId=$streamId")
        val ret = nativeHangUp(handle, streamId)
        Log.d(TAG, "[hangUp] returned $ret")
        return ret >= 0
    }

    fun cancelCall(callId: String, roomId: String, reason: String): Boolean {
        Log.d(TAG, "[cancelCall] handle=$handle callId=$callId room=$roomId reason=$reason")
        val ret = nativeCancelCall(handle, callId, roomId, reason)
        Log.d(TAG, "[cancelCall] returned $ret")
        return ret >= 0
    }

    /** Joins the media stream of a call. */
    fun joinCallMedia(callId: String, roomId: String, streamId: Int): Boolean {
        return nativeJoinCallMedia(handle, callId, roomId, streamId) >= 0
    }

    /**
     * Copies the buffer's remaining bytes into a new array. For example, position 10 and limit 170
     * give a 160-byte array.
     */
    fun sendAudioFrame(streamId: Int, pts: Long, data: ByteBuffer): Boolean {
        Log.d(TAG, "[sendAudioFrame] handle=$handle streamId=$streamId pts=$pts len=${data.remaining()}")
        val bytes = ByteArray(data.remaining())
        // mark and reset put the position back after the bulk get, so the caller's buffer looks
        // untouched. Any mark the caller had set is replaced by this one.
        data.mark()
        data.get(bytes)
        data.reset()
        // toInt keeps only the low 32 bits of pts, because the native function takes an Int.
        val ret = nativeSendAudioFrame(handle, streamId, pts.toInt(), bytes)
        Log.d(TAG, "[sendAudioFrame] returned $ret")
        return ret >= 0
    }

    /**
     * Returns the raw native code instead of a Boolean, so callers can tell one non-success code
     * from another.
     */
    fun sendVideoFrame(streamId: Int, pts: Long, keyframe: Boolean, data: ByteBuffer): Int {
        Log.d(TAG, "[sendVideoFrame] handle=$handle streamId=$streamId pts=$pts keyframe=$keyframe len=${data.remaining()}")
        val bytes = ByteArray(data.remaining())
        data.mark()
        data.get(bytes)
        data.reset()
        val ret = nativeSendVideoFrame(handle, streamId, pts.toInt(), keyframe, bytes)
        Log.d(TAG, "[sendVideoFrame] returned $ret")
        return ret
    }

    /**
     * Joining and leaving a room both treat only 0 as success.
     */
    fun joinRoom(roomId: String): Boolean = nativeJoinRoom(handle, roomId) == 0
    fun leaveRoom(roomId: String): Boolean = nativeLeaveRoom(handle, roomId) == 0

    /**
     * The Boolean reflects only the native return code for the search request.
     */
    fun searchUsers(prefix: String): Boolean = nativeSearchUsers(handle, prefix) == 0

    // DELETE_MESSAGE / CLEAR_CHAT.
    fun deleteMessage(peerId: String, messageId: String, scope: String): Boolean =
        nativeDeleteMessage(handle, peerId, messageId, scope) == 0

    /**
     * Like deleteMessage, the scope text goes to native unchanged.
     */
    fun clearChat(peerId: String, scope: String): Boolean =
        nativeClearChat(handle, peerId, scope) == 0

    /**
     * Each setOn… method stores the callback and then registers it with the current handle. It
     * always returns true, because the native setters return nothing.
     */
    fun setOnCallAnswered(callback: OnCallAnsweredCallback?): Boolean {
        onCallAnsweredCallback = callback
        nativeSetOnCallAnswered(handle, callback); return true
    }

    fun setOnCallEnded(callback: OnCallEndedCallback?): Boolean {
        onCallEndedCallback = callback
        nativeSetOnCallEnded(handle, callback); return true
    }

    fun setOnCallTimeout(callback: OnCallTimeoutCallback?): Boolean {
        onCallTimeoutCallback = callback
        nativeSetOnCallTimeout(handle, callback); return true
    }

    fun setOnCallEscalationFailed(callback: OnCallEscalationFailedCallback?): Boolean {
        onCallEscalationFailedCallback = callback
        nativeSetOnCallEscalationFailed(handle, callback); return true
    }

    fun setOnOperationError(callback: OnOperationErrorCallback?): Boolean {
        onOperationErrorCallback = callback
        Log.d(TAG, "[setOnOperationError] handle=$handle")
        nativeSetOnOperationError(handle, callback); return true
    }

    fun setOnCallInvite(callback: OnCallInviteCallback?): Boolean {
        onCallInviteCallback = callback
        Log.d(TAG, "[setOnCallInvite] handle=$handle")
        nativeSetOnCallInvite(handle, callback); return true
    }

    fun setOnCallCancelled(callback: OnCallCancelledCallback?): Boolean {
        onCallCancelledCallback = callback
        Log.d(TAG, "[setOnCallCancelled] handle=$handle")
        nativeSetOnCallCancelled(handle, callback); return true
    }

    fun setOnAudioFrame(callback: OnAudioFrameCallback?): Boolean {
        onAudioFrameCallback = callback
        Log.d(TAG, "[setOnAudioFrame] handle=$handle")
        nativeSetOnAudioFrame(handle, callback); return true
    }

    fun setOnCallInviteAck(callback: OnCallInviteAckCallback?): Boolean {
        onCallInviteAckCallback = callback
        Log.d(TAG, "[setOnCallInviteAck] handle=$handle")
        nativeSetOnCallInviteAck(handle, callback); return true
    }

    fun setOnCallRedirect(callback: OnCallRedirectCallback?): Boolean {
        onCallRedirectCallback = callback
        Log.d(TAG, "[setOnCallRedirect] handle=$handle")
        nativeSetOnCallRedirect(handle, callback); return true
    }

    fun setOnVideoFrame(callback: OnVideoFrameCallback?): Boolean {
        onVideoFrameCallback = callback
        Log.d(TAG, "[setOnVideoFrame] handle=$handle")
        nativeSetOnVideoFrame(handle, callback); return true
    }

    /**
     * After close, handle is 0, so exports return their defaults and the guarded setters stop
     * forwarding. A second close passes 0 to nativeClose.
     */
    fun close() {
        Log.d(TAG, "[close] handle=$handle")
        nativeClose(handle)
        handle = 0
        Log.d(TAG, "[close] done")
    }

    fun changePassword(codeword: String): Boolean {
        return nativeChangePassword(handle, codeword) == 0
    }

    fun changeEmail(newEmail: String, codeword: String): Boolean {
        return nativeChangeEmail(handle, newEmail, codeword) == 0
    }

    /** Convenience: env is left empty, dataOnly=true. */
    fun registerPush(
        platform: String,
        token: String,
        voipToken: String = "",
        prefsJson: String = ""
    ): Boolean {
        // env is always passed as "" and dataOnly as true. The optional tokens default to "", and
        // 0 gives true.
        return nativeRegisterPush(
            handle, platform, "", token, voipToken, prefsJson, true,
        ) == 0
    }

    fun unregisterPush(): Boolean {
        return nativeUnregisterPush(handle) == 0
    }

    /**
     * While handle is 0 the value is only stored, and connect pushes it to native.
     */
    var appBackground: Boolean = false
        set(value) {
            field = value
            if (handle != 0L) nativeSetAppBackground(handle, value)
        }

    /** Revokes a session. */
    fun identityLogout(sessionId: String): Boolean {
        return nativeIdentityLogout(handle, sessionId) == 0
    }

    fun queryCallStatus(callId: String): Boolean {
        return nativeQueryCallStatus(handle, callId) == 0
    }

    /**
     * The empty username and rev 0 defaults are passed to native as they are. The result is the
     * native String, or null.
     */
    fun getProfile(username: String = "", cachedRev: Long = 0): String? {
        return nativeGetProfile(handle, username, cachedRev)
    }

    /**
     * Batch profile fetch. [revsJson] is `{"torravik_id": rev, ...}`.
     */
    fun getProfiles(revsJson: String): String? {
        // The revision map goes to native as UTF-8 bytes, not as a String.
        return nativeGetProfiles(handle, revsJson.toByteArray(Charsets.UTF_8))
    }

    fun setProfile(profileJson: String): String? {
        return nativeSetProfile(handle, profileJson.toByteArray(Charsets.UTF_8))
    }

    fun putAvatar(image: ByteArray, isPublic: Boolean? = null): String? {
        // Maps the optional flag to three states for native: null becomes -1, true becomes 1 and
        // false becomes 0.
        val v = when (isPublic) { null -> -1; true -> 1; false -> 0 }
        return nativePutAvatar(handle, image, v)
    }

    fun deleteAvatar(): String? = nativeDeleteAvatar(handle)

    fun getAvatar(username: String = "", cachedRev: Long = 0): String? {
        return nativeGetAvatar(handle, username, cachedRev)
    }

    /** Upserts contacts given as JSON. */
    fun contactsUpsert(contactsJson: String): String? {
        return nativeUpsertContacts(handle, contactsJson.toByteArray(Charsets.UTF_8))
    }

    /** Deletes contacts by `torravik_id` list. */
    fun contactsDelete(torravikIds: List<String>, updatedAt: Long): String? {
        // Serialises the ids as a JSON array. For example, listOf("a","b") becomes ["a","b"] and
        // an empty list becomes [].
        val arr = JSONArray(torravikIds).toString()
        return nativeDeleteContacts(handle, arr.toByteArray(Charsets.UTF_8), updatedAt)
    }

    /** Incremental pull. */
    fun contactsSync(cursorJson: String? = null): String? {
        // A null cursor is sent as an empty byte array.
        return nativeSyncContacts(handle, (cursorJson ?: "").toByteArray(Charsets.UTF_8))
    }

    /**
     * Calls native on every read and maps blank text to null.
     */
    val activeTransport: String? get() {
        val transport = nativeActiveTransport(handle)
        return transport.takeIf { it.isNotBlank() }
    }

    /**
     * Returns "{}" when there is no client, which is a value connect skips when seeding.
     */
    fun exportReceivedSeqs(): String {
        return if (handle != 0L) nativeExportReceivedSeqs(handle) else "{}"
    }

    /**
     * Returns 0 when there is no client, and connect does not seed values of 0 or below.
     */
    fun exportReceivedCmdSeq(): Long {
        return if (handle != 0L) nativeExportReceivedCmdSeq(handle) else 0L
    }

    fun exportReceivedFileSeq(): Long {
        return if (handle != 0L) nativeExportReceivedFileSeq(handle) else 0L
    }

    /**
     * Like exportReceivedSeqs, returns "{}" when there is no client.
     */
    fun exportSeenFileNotifs(): String {
        return if (handle != 0L) nativeExportSeenFileNotifs(handle) else "{}"
    }

    // Persistent resync-gap map; feed the returned JSON back as
    // [TorravikConfig.seedResyncCursorsJson] on the next init.
    fun exportResyncCursors(): String {
        return if (handle != 0L) nativeExportResyncCursors(handle) else "{}"
    }

    /**
     * Builds the nativeNew config from six config fields with string templates. Seed fields are
     * left out, because connect passes them through the separate seed calls.
     */
    private fun toJson(c: TorravikConfig): String = """
        {"addr":"${c.addr}","token":"${c.token}","mode":"${c.mode}",
         "insecure":${c.insecure},"download_dir":"${c.downloadDir}","debug":${c.debug}}
    """.trimIndent()

    // ─── Native declarations ───
    private external fun nativeNew(configJson: String): Long
    /**
     * connect treats 0 as success and any other value as an error code.
     */
    private external fun nativeConnect(
        h: Long,
        onConnect: Any?, onDisconnect: Any?, onMessage: Any?,
        onFileAvailable: Any?, onFileReceived: Any?,
        onProgress: Any?, onFileCancel: Any?, onLog: Any?
    ): Int
    /**
     * Error text from the most recent connect attempt, or blank if none.
     */
    private external fun nativeLastConnectError(h: Long): String
    /**
     * Returns the message id that sendMessage passes back to its caller.
     */
    private external fun nativeSendText(h: Long, peer: String, text: String): String
    private external fun nativeSendMessageEdit(h: Long, peer: String, target: String, content: ByteArray): String
    private external fun nativeSendReaction(h: Long, peer: String, target: String, emoji: ByteArray, remove: Boolean, peerMessage: Boolean): String
    private external fun nativeSendReceipt(h: Long, sender: String, target: String, status: String): String
    private external fun nativeSendDirectTyping(h: Long, peerId: String, typing: Boolean): Int
    private external fun nativeQueryPresence(h: Long, peerId: String): Int
    private external fun nativeSendToRoom(h: Long, room: String, text: String): Int
    private external fun nativeSendFile(h: Long, toId: String, path: String)
    private external fun nativeSendDiagnosticLog(h: Long, path: String)
    // Persistent resync-gap map export (consumer persists it; fed back via seed_*).
    private external fun nativeExportResyncCursors(h: Long): String
    private external fun nativeDownload(h: Long, fileId: String): Int
    private external fun nativeCancelUpload(h: Long, fileId: String): Int
    private external fun nativeCancelDownload(h: Long, fileId: String): Int
    // P2P CALL JNI
    private external fun nativeStartCall(h: Long, callee: String, room: String, kind: String): Int
    private external fun nativeAnswerCall(h: Long, callId: String, room: String, kind: String, streamId: Int): Int
    private external fun nativeHangUp(h: Long, streamId: Int): Int
    private external fun nativeCancelCall(h: Long, callId: String, room: String, reason: String): Int
    private external fun nativeJoinCallMedia(h: Long, callId: String, room: String, streamId: Int): Int
    /**
     * pts arrives here as an Int, already narrowed by the Kotlin wrapper.
     */
    private external fun nativeSendAudioFrame(h: Long, streamId: Int, pts: Int, data: ByteArray): Int
    private external fun nativeSendVideoFrame(h: Long, streamId: Int, pts: Int, keyframe: Boolean, data: ByteArray): Int
    private external fun nativeJoinRoom(h: Long, room: String): Int
    private external fun nativeLeaveRoom(h: Long, room: String): Int
    private external fun nativeSearchUsers(h: Long, prefix: String): Int
    private external fun nativeChangePassword(h: Long, codeword: String): Int
    private external fun nativeChangeEmail(h: Long, newEmail: String, codeword: String): Int
    private external fun nativeRegisterPush(
        h: Long,
        platform: String,
        env: String,
        token: String,
        voipToken: String,
        prefsJson: String,
        dataOnly: Boolean,
    ): Int
    private external fun nativeUnregisterPush(h: Long): Int
    /**
     * The Int result is ignored, both by connect and by the appBackground setter.
     */
    private external fun nativeSetAppBackground(h: Long, background: Boolean): Int
    private external fun nativeIdentityLogout(h: Long, sessionId: String): Int
    private external fun nativeQueryCallStatus(h: Long, callId: String): Int
    // DELETE_MESSAGE / CLEAR_CHAT
    private external fun nativeDeleteMessage(h: Long, convId: String, messageId: String, scope: String): Int
    private external fun nativeClearChat(h: Long, convId: String, scope: String): Int
    /**
     * Profile, avatar and contact calls return a nullable String that the public methods pass back
     * unchanged.
     */
    private external fun nativeGetProfile(h: Long, targetId: String, rev: Long): String?
    private external fun nativeGetProfiles(h: Long, revisionsJson: ByteArray): String?
    private external fun nativeSetProfile(h: Long, profileJson: ByteArray): String?
    private external fun nativePutAvatar(h: Long, imageBytes: ByteArray, isPublic: Int): String?
    private external fun nativeDeleteAvatar(h: Long): String?
    private external fun nativeGetAvatar(h: Long, targetId: String, rev: Long): String?
    private external fun nativeUpsertContacts(h: Long, contactsJson: ByteArray): String?
    private external fun nativeDeleteContacts(h: Long, torravikIdsJson: ByteArray, updatedAt: Long): String?
    private external fun nativeSyncContacts(h: Long, cursorJson: ByteArray): String?
    private external fun nativeActiveTransport(h: Long): String
    private external fun nativeExportReceivedSeqs(h: Long): String
    private external fun nativeExportReceivedCmdSeq(h: Long): Long
    private external fun nativeExportReceivedFileSeq(h: Long): Long
    private external fun nativeExportSeenFileNotifs(h: Long): String
    // Persistent resync-gap maps; seeded before nativeConnect.
    private external fun nativeSeedResyncCursors(h: Long, cursorsJson: String): Int
    /**
     * Followed by handle = 0 in close. This function is not called anywhere else in this class.
     */
    private external fun nativeClose(h: Long)
    /**
     * Callbacks are typed Any?, and the Kotlin side passes null when the matching property is
     * null.
     */
    private external fun nativeSetOnPasswordChanged(h: Long, callback: Any?)
    private external fun nativeSetOnEmailChanged(h: Long, callback: Any?)
    private external fun nativeSetOnPushRegistered(h: Long, callback: Any?)
    private external fun nativeSetOnCallStatus(h: Long, callback: Any?)
    private external fun nativeSetOnUserSearchResult(h: Long, callback: Any?)
    private external fun nativeSetOnMessageDeleted(h: Long, callback: Any?)
    private external fun nativeSetOnChatCleared(h: Long, callback: Any?)
    private external fun nativeSetOnCallAnswered(h: Long, callback: Any?)
    private external fun nativeSetOnCallEnded(h: Long, callback: Any?)
    private external fun nativeSetOnCallTimeout(h: Long, callback: Any?)
    private external fun nativeSetOnCallEscalationFailed(h: Long, callback: Any?)
    private external fun nativeSetOnOperationError(h: Long, callback: Any?)
    private external fun nativeSetOnProfileResult(h: Long, callback: Any?)
    private external fun nativeSetOnAvatarResult(h: Long, callback: Any?)
    private external fun nativeSetOnContactsChanges(h: Long, callback: Any?)
    private external fun nativeSetOnMessageEvent(h: Long, callback: Any?)
    // Wires chat-status pushes into dispatchChatStatus.
    private external fun nativeSetOnChatStatus(h: Long, callback: Any?)
    // P2P call callbacks
    private external fun nativeSetOnCallInvite(h: Long, callback: Any?)
    private external fun nativeSetOnCallInviteAck(h: Long, callback: Any?)
    private external fun nativeSetOnCallRedirect(h: Long, callback: Any?)
    private external fun nativeSetOnAudioFrame(h: Long, callback: Any?)
    private external fun nativeSetOnVideoFrame(h: Long, callback: Any?)
    private external fun nativeSetOnCallCancelled(h: Long, callback: Any?)
    /**
     * connect ignores the Int results of the seed calls and goes on to nativeConnect either way.
     */
    private external fun nativeSeedReceivedSeqs(h: Long, seqsJson: String): Int
    private external fun nativeSeedReceivedCmdSeq(h: Long, cmdSeq: Long): Int
    private external fun nativeSeedReceivedFileSeq(h: Long, fileSeq: Long): Int
    private external fun nativeSeedSeenFileNotifs(h: Long, seenJson: String): Int
}
