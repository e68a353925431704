// Stands in for the JNI entry points of the native library torravik_jni behind
// com.torravik.sdk.TorravikClient (its 78 external funs). Robolectric routes each native method to
// the method of the same name here (registered in src/test/resources/robolectric.properties); the
// work is done by NativeClient against the relay. Handle 0, or one closed, does nothing and
// answers with an error code, a blank or null.
package org.torravik.stubs

import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.torravik.sdk.TorravikClient")
class ShadowTorravikClient {
    private fun c(h: Long): NativeClient? = Handles.get(h)
    private fun send(h: Long, vararg pairs: Pair<String, Any?>): Int = c(h)?.send(*pairs) ?: -1
    private fun seed(h: Long, apply: (NativeClient) -> Unit): Int {
        val client = c(h) ?: return -1
        return try { apply(client); 0 } catch (_: Exception) { -2 }
    }
    private fun event(h: Long, peer: String, kind: String, body: JSONObject): String =
        c(h)?.sendWithId("op" to "event", "to" to peer, "kind" to kind, "body" to frame(kind to body)).orEmpty()
    /** The JSON value of UTF-8 [bytes], or null when they hold none. */
    private fun json(bytes: ByteArray): Any? = runCatching { JSONTokener(String(bytes, Charsets.UTF_8)).nextValue() }.getOrNull()

    // ---- lifecycle ----
    @Implementation fun nativeNew(configJson: String): Long =
        runCatching { Handles.put(NativeClient(JSONObject(configJson))) }.getOrDefault(0L)
    @Implementation fun nativeConnect(
        h: Long, onConnect: Any?, onDisconnect: Any?, onMessage: Any?, onFileAvailable: Any?, onFileReceived: Any?,
        onProgress: Any?, onFileCancel: Any?, onLog: Any?,
    ): Int {
        val client = c(h) ?: return -1
        mapOf("onConnect" to onConnect, "onDisconnect" to onDisconnect, "onMessage" to onMessage,
            "onFileAvailable" to onFileAvailable, "onFileReceived" to onFileReceived, "onProgress" to onProgress,
            "onFileCancel" to onFileCancel, "onLog" to onLog).forEach(client::setCallback)
        return client.connect()
    }
    @Implementation fun nativeLastConnectError(h: Long): String = c(h)?.lastConnectError.orEmpty()
    @Implementation fun nativeClose(h: Long) { c(h)?.let { Handles.remove(h); it.close() } }
    @Implementation fun nativeActiveTransport(h: Long): String = c(h)?.transport.orEmpty()
    @Implementation fun nativeSetAppBackground(h: Long, background: Boolean): Int = c(h)?.setBackground(background) ?: -1

    // ---- dedup and resync state ----
    @Implementation fun nativeExportReceivedSeqs(h: Long): String = c(h)?.let { JSONObject(it.receivedSeqs as Map<*, *>).toString() } ?: "{}"
    @Implementation fun nativeExportReceivedCmdSeq(h: Long): Long = c(h)?.receivedCmdSeq ?: 0L
    @Implementation fun nativeExportReceivedFileSeq(h: Long): Long = c(h)?.receivedFileSeq ?: 0L
    @Implementation fun nativeExportSeenFileNotifs(h: Long): String = c(h)?.let { JSONObject(it.seenFileNotifs as Map<*, *>).toString() } ?: "{}"
    @Implementation fun nativeExportResyncCursors(h: Long): String = c(h)?.let { JSONObject(it.resyncCursors as Map<*, *>).toString() } ?: "{}"
    @Implementation fun nativeSeedReceivedSeqs(h: Long, seqsJson: String): Int = seed(h) { client ->
        JSONObject(seqsJson).let { o -> o.keys().forEach { client.receivedSeqs[it] = o.getLong(it) } }
    }
    @Implementation fun nativeSeedReceivedCmdSeq(h: Long, cmdSeq: Long): Int = seed(h) { it.receivedCmdSeq = cmdSeq }
    @Implementation fun nativeSeedReceivedFileSeq(h: Long, fileSeq: Long): Int = seed(h) { it.receivedFileSeq = fileSeq }
    @Implementation fun nativeSeedSeenFileNotifs(h: Long, seenJson: String): Int = seed(h) { client ->
        JSONObject(seenJson).let { o -> o.keys().forEach { client.seenFileNotifs[it] = o.getLong(it) } }
    }
    @Implementation fun nativeSeedResyncCursors(h: Long, cursorsJson: String): Int = seed(h) { client ->
        JSONObject(cursorsJson).let { o -> o.keys().forEach { client.resyncCursors[it] = o.getString(it) } }
    }

    // ---- messaging ----
    @Implementation fun nativeSendText(h: Long, peer: String, text: String): String =
        c(h)?.sendWithId("op" to "text", "to" to peer, "body" to text).orEmpty()
    @Implementation fun nativeSendMessageEdit(h: Long, peer: String, target: String, content: ByteArray): String =
        event(h, peer, "edit", frame("message_id" to target, "text" to String(content, Charsets.UTF_8)))
    @Implementation fun nativeSendReaction(h: Long, peer: String, target: String, emoji: ByteArray, remove: Boolean, peerMessage: Boolean): String =
        event(h, peer, "reaction", frame("message_id" to target, "emoji" to String(emoji, Charsets.UTF_8), "remove" to remove, "peer_message" to peerMessage))
    @Implementation fun nativeSendReceipt(h: Long, sender: String, target: String, status: String): String =
        if (status != "read" && status != "delivered") "" else event(h, sender, "receipt", frame("status" to status, "message_id" to target))
    @Implementation fun nativeSendDirectTyping(h: Long, peerId: String, typing: Boolean): Int = send(h, "op" to "typing", "to" to peerId, "typing" to typing)
    @Implementation fun nativeQueryPresence(h: Long, peerId: String): Int = send(h, "op" to "presence", "user" to peerId)
    @Implementation fun nativeSendToRoom(h: Long, room: String, text: String): Int = send(h, "op" to "room_text", "room" to room, "id" to randomHex(16), "body" to text)
    @Implementation fun nativeSearchUsers(h: Long, prefix: String): Int = send(h, "op" to "search", "prefix" to prefix)
    @Implementation fun nativeDeleteMessage(h: Long, convId: String, messageId: String, scope: String): Int =
        send(h, "op" to "delete", "to" to convId, "message_id" to messageId, "scope" to scope)
    @Implementation fun nativeClearChat(h: Long, convId: String, scope: String): Int = send(h, "op" to "clear", "to" to convId, "scope" to scope)

    // ---- files ----
    @Implementation fun nativeSendFile(h: Long, toId: String, path: String) { c(h)?.sendFile(toId, path, diagnostic = false) }
    @Implementation fun nativeSendDiagnosticLog(h: Long, path: String) { c(h)?.sendFile("", path, diagnostic = true) }
    @Implementation fun nativeDownload(h: Long, fileId: String): Int = c(h)?.download(fileId) ?: -1
    @Implementation fun nativeCancelUpload(h: Long, fileId: String): Int = c(h)?.cancel(fileId) ?: -1
    @Implementation fun nativeCancelDownload(h: Long, fileId: String): Int = c(h)?.cancel(fileId) ?: -1

    // ---- calls and rooms ----
    @Implementation fun nativeStartCall(h: Long, callee: String, room: String, kind: String): Int =
        send(h, "op" to "call_start", "callee" to callee, "room" to room, "kind" to kind)
    @Implementation fun nativeAnswerCall(h: Long, callId: String, room: String, kind: String, streamId: Int): Int =
        c(h)?.openStream("call_answer", callId, streamId, "room" to room, "kind" to kind) ?: -1
    @Implementation fun nativeJoinCallMedia(h: Long, callId: String, room: String, streamId: Int): Int =
        c(h)?.openStream("call_join", callId, streamId, "room" to room) ?: -1
    @Implementation fun nativeHangUp(h: Long, streamId: Int): Int = c(h)?.hangUp(streamId) ?: -1
    @Implementation fun nativeCancelCall(h: Long, callId: String, room: String, reason: String): Int =
        send(h, "op" to "call_cancel", "call_id" to callId, "room" to room, "reason" to reason)
    @Implementation fun nativeQueryCallStatus(h: Long, callId: String): Int = send(h, "op" to "call_status", "call_id" to callId)
    @Implementation fun nativeSendAudioFrame(h: Long, streamId: Int, pts: Int, data: ByteArray): Int =
        c(h)?.sendMedia("audio", streamId, pts, null, data) ?: -1
    @Implementation fun nativeSendVideoFrame(h: Long, streamId: Int, pts: Int, keyframe: Boolean, data: ByteArray): Int =
        c(h)?.sendMedia("video", streamId, pts, keyframe, data) ?: -1
    @Implementation fun nativeJoinRoom(h: Long, room: String): Int = send(h, "op" to "join_room", "room" to room)
    @Implementation fun nativeLeaveRoom(h: Long, room: String): Int = send(h, "op" to "leave_room", "room" to room)

    // ---- account ----
    @Implementation fun nativeChangePassword(h: Long, codeword: String): Int = send(h, "op" to "change_password", "codeword" to codeword)
    @Implementation fun nativeChangeEmail(h: Long, newEmail: String, codeword: String): Int =
        send(h, "op" to "change_email", "email" to newEmail, "codeword" to codeword)
    @Implementation fun nativeRegisterPush(h: Long, platform: String, env: String, token: String, voipToken: String, prefsJson: String, dataOnly: Boolean): Int =
        send(h, "op" to "push_register", "platform" to platform, "env" to env, "token" to token, "voip_token" to voipToken,
            "prefs" to prefsJson, "data_only" to dataOnly)
    @Implementation fun nativeUnregisterPush(h: Long): Int = send(h, "op" to "push_unregister")
    @Implementation fun nativeIdentityLogout(h: Long, sessionId: String): Int = send(h, "op" to "logout", "session_id" to sessionId)

    // ---- profiles and contacts: a request id, the reply comes by callback ----
    @Implementation fun nativeGetProfile(h: Long, targetId: String, rev: Long): String? = c(h)?.request("profile_get", "target" to targetId, "rev" to rev)
    @Implementation fun nativeGetProfiles(h: Long, revisionsJson: ByteArray): String? =
        (json(revisionsJson) as? JSONObject)?.let { c(h)?.request("profiles_get", "revs" to it) }
    @Implementation fun nativeSetProfile(h: Long, profileJson: ByteArray): String? =
        (json(profileJson) as? JSONObject)?.let { c(h)?.request("profile_set", "data" to it) }
    @Implementation fun nativePutAvatar(h: Long, imageBytes: ByteArray, isPublic: Int): String? =
        c(h)?.request("avatar_put", "image" to imageBytes.base64(), "public" to isPublic)
    @Implementation fun nativeDeleteAvatar(h: Long): String? = c(h)?.request("avatar_delete")
    @Implementation fun nativeGetAvatar(h: Long, targetId: String, rev: Long): String? = c(h)?.request("avatar_get", "target" to targetId, "rev" to rev)
    @Implementation fun nativeUpsertContacts(h: Long, contactsJson: ByteArray): String? =
        json(contactsJson)?.let { c(h)?.request("contacts_upsert", "contacts" to it) }
    @Implementation fun nativeDeleteContacts(h: Long, torravikIdsJson: ByteArray, updatedAt: Long): String? =
        json(torravikIdsJson)?.let { c(h)?.request("contacts_delete", "ids" to it, "updated_at" to updatedAt) }
    @Implementation fun nativeSyncContacts(h: Long, cursorJson: ByteArray): String? =
        c(h)?.request("contacts_sync", "cursor" to json(cursorJson))

    // ---- callback registration ----
    @Implementation fun nativeSetOnPasswordChanged(h: Long, callback: Any?) { c(h)?.setCallback("onPasswordChanged", callback) }
    @Implementation fun nativeSetOnEmailChanged(h: Long, callback: Any?) { c(h)?.setCallback("onEmailChanged", callback) }
    @Implementation fun nativeSetOnPushRegistered(h: Long, callback: Any?) { c(h)?.setCallback("onPushRegistered", callback) }
    @Implementation fun nativeSetOnCallStatus(h: Long, callback: Any?) { c(h)?.setCallback("onCallStatus", callback) }
    @Implementation fun nativeSetOnUserSearchResult(h: Long, callback: Any?) { c(h)?.setCallback("onUserSearchResult", callback) }
    @Implementation fun nativeSetOnMessageDeleted(h: Long, callback: Any?) { c(h)?.setCallback("onMessageDeleted", callback) }
    @Implementation fun nativeSetOnChatCleared(h: Long, callback: Any?) { c(h)?.setCallback("onChatCleared", callback) }
    @Implementation fun nativeSetOnCallAnswered(h: Long, callback: Any?) { c(h)?.setCallback("onCallAnswered", callback) }
    @Implementation fun nativeSetOnCallEnded(h: Long, callback: Any?) { c(h)?.setCallback("onCallEnded", callback) }
    @Implementation fun nativeSetOnCallTimeout(h: Long, callback: Any?) { c(h)?.setCallback("onCallTimeout", callback) }
    @Implementation fun nativeSetOnCallEscalationFailed(h: Long, callback: Any?) { c(h)?.setCallback("onCallEscalationFailed", callback) }
    @Implementation fun nativeSetOnOperationError(h: Long, callback: Any?) { c(h)?.setCallback("onOperationError", callback) }
    @Implementation fun nativeSetOnProfileResult(h: Long, callback: Any?) { c(h)?.setCallback("profile", callback) }
    @Implementation fun nativeSetOnAvatarResult(h: Long, callback: Any?) { c(h)?.setCallback("avatar", callback) }
    @Implementation fun nativeSetOnContactsChanges(h: Long, callback: Any?) { c(h)?.setCallback("contacts", callback) }
    @Implementation fun nativeSetOnMessageEvent(h: Long, callback: Any?) { c(h)?.setCallback("event", callback) }
    @Implementation fun nativeSetOnChatStatus(h: Long, callback: Any?) { c(h)?.setCallback("status", callback) }
    @Implementation fun nativeSetOnCallInvite(h: Long, callback: Any?) { c(h)?.setCallback("onCallInvite", callback) }
    @Implementation fun nativeSetOnCallInviteAck(h: Long, callback: Any?) { c(h)?.setCallback("onCallInviteAck", callback) }
    @Implementation fun nativeSetOnCallRedirect(h: Long, callback: Any?) { c(h)?.setCallback("onCallRedirect", callback) }
    @Implementation fun nativeSetOnAudioFrame(h: Long, callback: Any?) { c(h)?.setCallback("onAudioFrame", callback) }
    @Implementation fun nativeSetOnVideoFrame(h: Long, callback: Any?) { c(h)?.setCallback("onVideoFrame", callback) }
    @Implementation fun nativeSetOnCallCancelled(h: Long, callback: Any?) { c(h)?.setCallback("onCallCancelled", callback) }
}
