// Stands in for the client core of the native library torravik_jni behind TorravikClient: one
// session with the server (the relay in Relay.kt), the callbacks it drives, the dedup cursors it
// exports and seeds, file transfers and call media. Callbacks come as from a native library:
// signalling in order on one thread of its own, media on another, and each file transfer's
// progress on that transfer's thread.
package org.torravik.stubs

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

internal class NativeClient(config: JSONObject) {
    private val addr = config.getString("addr")
    private val token = config.getString("token")
    private val downloadDir = config.optString("download_dir")

    /** Callback objects by the name of the method called on them (or channel, for the JSON ones). */
    private val callbacks = ConcurrentHashMap<String, Any>()

    val receivedSeqs = ConcurrentHashMap<String, Long>()
    @Volatile var receivedCmdSeq = 0L
    @Volatile var receivedFileSeq = 0L
    val seenFileNotifs = ConcurrentHashMap<String, Long>()
    val resyncCursors = ConcurrentHashMap<String, String>()
    @Volatile var lastConnectError = ""
    @Volatile private var background = false
    @Volatile private var wire: Wire? = null
    @Volatile private var closed = false
    @Volatile private var byeReason: String? = null

    private val signals = Executors.newSingleThreadExecutor { Thread(it, "torravik-callbacks").apply { isDaemon = true } }
    private val media = Executors.newSingleThreadExecutor { Thread(it, "torravik-media").apply { isDaemon = true } }

    /** This device's call streams: local stream id -> its call and the seq of its next frame. */
    private class Stream(val callId: String) { val seq = AtomicInteger(1) }
    private val streams = ConcurrentHashMap<Int, Stream>()

    /** Running transfers by file id, with their cancel flag. */
    private val transfers = ConcurrentHashMap<String, AtomicBoolean>()

    val transport: String get() = if (wire != null) "tcp" else ""

    fun setCallback(name: String, callback: Any?) {
        if (callback == null) callbacks.remove(name) else callbacks[name] = callback
    }

    /** Blocks until the session is up (0) or refused (non-zero, see [lastConnectError]). */
    fun connect(): Int {
        val w = try {
            Wire.dial(addr, DIAL_TIMEOUT_MS)
        } catch (e: Exception) {
            lastConnectError = "dial $addr: ${e.message}"
            return 1
        }
        val welcome = try {
            w.send(frame("op" to "hello", "token" to token, "seqs" to JSONObject(receivedSeqs as Map<*, *>),
                "cmd_seq" to receivedCmdSeq, "file_seq" to receivedFileSeq, "background" to background))
            w.read()
        } catch (_: IOException) {
            null
        }
        if (welcome?.optString("ev") != "welcome") {
            w.close()
            lastConnectError = welcome?.optString("reason").orEmpty().ifEmpty { "connection closed during the handshake" }
            return 2
        }
        lastConnectError = ""
        w.keepOpen()
        wire = w
        post("onConnect")
        thread(isDaemon = true, name = "torravik-reader") { read(w) }
        return 0
    }

    fun close() {
        closed = true
        wire?.close()
        wire = null
        transfers.values.forEach { it.set(true) }
        signals.shutdown()
        media.shutdown()
    }

    /** 0 when the frame went out, -1 without a session. */
    fun send(vararg pairs: Pair<String, Any?>): Int {
        val w = wire ?: return -1
        return try {
            w.send(frame(*pairs))
            0
        } catch (_: IOException) {
            -1
        }
    }

    /** Sends a frame carrying a fresh id; returns the id, blank when not sent. */
    fun sendWithId(vararg pairs: Pair<String, Any?>): String {
        val id = randomHex(16)
        return if (send("id" to id, *pairs) == 0) id else ""
    }

    /** Sends a request whose reply names it by request id; null when not sent. */
    fun request(op: String, vararg pairs: Pair<String, Any?>): String? {
        val id = randomHex(12)
        return if (send("op" to op, "req_id" to id, *pairs) == 0) id else null
    }

    fun setBackground(on: Boolean): Int {
        background = on
        return if (wire == null) 0 else send("op" to "background", "on" to on)
    }

    // ---- incoming ----

    private fun read(w: Wire) {
        try {
            while (true) dispatch(w.read() ?: break)
        } catch (_: IOException) {
        }
        wire = null
        streams.clear()
        if (!closed) post("onDisconnect", byeReason ?: "connection to $addr lost")
    }

    /** Whether a stored frame is new past the cursor of its stream; moves the cursor if so. */
    private fun fresh(f: JSONObject): Boolean {
        val seq = f.getLong("seq")
        when (f.getString("ev")) {
            "message" -> {
                val from = f.getString("from")
                if (seq <= (receivedSeqs[from] ?: 0L)) return false
                receivedSeqs[from] = seq
                resyncCursors[from] = f.getString("id")
            }
            "file" -> {
                if (seq <= receivedFileSeq) return false
                receivedFileSeq = seq
            }
            else -> {
                if (seq <= receivedCmdSeq) return false
                receivedCmdSeq = seq
            }
        }
        return true
    }

    private fun dispatch(f: JSONObject) {
        val data = f.optJSONObject("data")
        when (f.getString("ev")) {
            "message" -> if (!f.has("seq") || fresh(f)) {
                post("onMessage", f.getString("from"), f.getString("to"), f.getString("id"), f.getString("body"), f.getLong("ts"))
            }
            "event" -> if (fresh(f)) postJson("event", data)
            "deleted" -> if (fresh(f)) post("onMessageDeleted", data.toString())
            "cleared" -> if (fresh(f)) post("onChatCleared", data.toString())
            "file" -> if (fresh(f) && seenFileNotifs.putIfAbsent(f.getString("file_id"), System.currentTimeMillis()) == null) {
                post("onFileAvailable", f.getString("file_id"), f.getString("name"), f.getLong("size"), f.getString("from"))
            }
            "status" -> postJson("status", data)
            "search" -> post("onUserSearchResult", data.toString())
            "profile" -> postJson("profile", data)
            "contacts" -> postJson("contacts", data)
            "avatar" -> postTo("avatar", "onAvatar", data.toString().toByteArray(), f.optString("image").ifEmpty { null }?.let { f.bytes("image") })
            "call_ack" -> post("onCallInviteAck", f.getString("call_id"), f.getString("callee"), f.getString("room"), f.getString("kind"))
            "call_invite" -> post("onCallInvite", f.getString("call_id"), f.getString("caller"), f.getString("room"), f.getString("kind"))
            "call_answered" -> post("onCallAnswered", f.getString("call_id"), f.getString("room"))
            "call_ended", "call_cancelled" -> {
                streams.values.removeAll { it.callId == f.getString("call_id") }
                post(if (f.getString("ev") == "call_ended") "onCallEnded" else "onCallCancelled", f.getString("call_id"), f.getString("reason"))
            }
            "call_status" -> post("onCallStatus", f.getString("call_id"), f.getString("state"))
            "op_error" -> post("onOperationError", f.getInt("frame"), f.getString("message"))
            "audio" -> onMedia("onAudioFrame", f.getInt("stream"), f.getInt("seq"), ByteBuffer.wrap(f.bytes("data")), f.getLong("pts"))
            "video" -> onMedia("onVideoFrame", f.getInt("stream"), f.getInt("seq"), ByteBuffer.wrap(f.bytes("data")), f.getBoolean("key"), f.getLong("pts"))
            "password_changed" -> post("onPasswordChanged", data.toString())
            "email_changed" -> post("onEmailChanged", f.getString("status"), f.getString("error"))
            "push" -> post("onPushRegistered", f.getString("status"), f.getString("error"))
            "log" -> post("onLog", f.getString("level"), f.getString("msg"))
            "bye" -> byeReason = f.getString("reason")
        }
    }

    private fun post(name: String, vararg args: Any?) = postTo(name, name, *args)

    private fun postJson(channel: String, data: JSONObject?) = postTo(channel, "onJson", data.toString().toByteArray())

    private fun postTo(key: String, method: String, vararg args: Any?) = enqueue(signals) { invoke(key, method, args) }

    private fun onMedia(name: String, vararg args: Any?) = enqueue(media) { invoke(name, name, args) }

    /** File transfer callbacks run on the transfer's own thread. */
    private fun onTransfer(name: String, vararg args: Any?) = invoke(name, name, args)

    private fun enqueue(executor: java.util.concurrent.Executor, task: () -> Unit) {
        try { executor.execute(task) } catch (_: RejectedExecutionException) { }
    }

    /** Calls [method] of the callback registered as [key], as JNI would: by name, whatever its visibility. */
    private fun invoke(key: String, method: String, args: Array<out Any?>) {
        val callback = callbacks[key] ?: return
        val m = findMethod(callback.javaClass, method) ?: return
        try {
            m.isAccessible = true
            m.invoke(callback, *args)
        } catch (e: InvocationTargetException) {
            e.cause?.printStackTrace()
        }
    }

    private fun findMethod(type: Class<*>, name: String): Method? =
        type.interfaces.firstNotNullOfOrNull { i -> i.declaredMethods.firstOrNull { it.name == name } ?: findMethod(i, name) }
            ?: type.superclass?.let { findMethod(it, name) }

    // ---- files ----

    fun sendFile(to: String, path: String, diagnostic: Boolean) {
        val file = File(path)
        if (wire == null) return post("onFileCancel", file.name, "not connected")
        thread(isDaemon = true, name = "torravik-upload") { upload(to, file, diagnostic) }
    }

    fun download(fileId: String): Int {
        if (wire == null) return -1
        val cancelled = AtomicBoolean()
        if (transfers.putIfAbsent(fileId, cancelled) != null) return 1
        thread(isDaemon = true, name = "torravik-download") {
            try { fetch(fileId, cancelled) } finally { transfers.remove(fileId) }
        }
        return 0
    }

    fun cancel(fileId: String): Int {
        val flag = transfers[fileId] ?: return 1
        flag.set(true)
        return 0
    }

    private fun upload(to: String, file: File, diagnostic: Boolean) {
        var key = file.name
        var id = ""
        try {
            Wire.dial(addr, DIAL_TIMEOUT_MS).use { w ->
                w.send(frame("op" to "upload", "token" to token, "to" to to, "name" to file.name, "diag" to diagnostic))
                val accepted = w.read()
                id = accepted?.optString("file_id").orEmpty()
                if (id.isEmpty()) return onTransfer("onFileCancel", key, accepted?.optString("error") ?: "refused")
                key = "${file.name}|$id"
                val cancelled = AtomicBoolean().also { transfers[id] = it }
                val total = file.length()
                var done = 0L
                file.inputStream().use { input ->
                    val buffer = ByteArray(Relay.CHUNK)
                    while (true) {
                        if (cancelled.get()) {
                            w.send(frame("op" to "cancel"))
                            return onTransfer("onFileCancel", key, "cancelled")
                        }
                        val n = input.read(buffer)
                        if (n < 0) break
                        w.send(frame("op" to "chunk", "data" to buffer.copyOf(n).base64()))
                        if (w.read()?.optString("ev") != "chunk_ok") throw EOFException("upload refused")
                        done += n
                        onTransfer("onProgress", key, "upload", done, total)
                    }
                }
                w.send(frame("op" to "done"))
                if (w.read()?.optString("ev") != "stored") throw EOFException("upload not stored")
            }
        } catch (e: IOException) {
            onTransfer("onFileCancel", key, "failed: ${e.message}")
        } finally {
            transfers.remove(id)
        }
    }

    private fun fetch(id: String, cancelled: AtomicBoolean) {
        var key = id
        var target: File? = null
        try {
            Wire.dial(addr, DIAL_TIMEOUT_MS).use { w ->
                w.send(frame("op" to "download", "token" to token, "file_id" to id))
                val head = w.read()
                if (head?.optString("ev") != "download_ok") {
                    return onTransfer("onFileCancel", key, head?.optString("error") ?: "failed")
                }
                val name = head.getString("name")
                val total = head.getLong("size")
                key = "$name|$id"
                val file = freeFile(name).also { target = it }
                var done = 0L
                file.outputStream().use { out ->
                    while (true) {
                        val f = w.read() ?: throw EOFException("connection closed")
                        if (f.getString("ev") != "chunk") break
                        val data = f.bytes("data")
                        out.write(data)
                        done += data.size
                        onTransfer("onProgress", key, "download", done, total)
                        if (cancelled.get()) break
                        w.send(frame("op" to "next"))
                    }
                }
                if (cancelled.get()) {
                    w.send(frame("op" to "cancel"))
                    file.delete()
                    return onTransfer("onFileCancel", key, "cancelled")
                }
                onTransfer("onFileReceived", id, name, file.path)
            }
        } catch (e: IOException) {
            target?.delete()
            onTransfer("onFileCancel", key, "failed: ${e.message}")
        }
    }

    /** A file named [name] in the download dir, numbered when that name is taken. */
    private fun freeFile(name: String): File {
        val dir = File(downloadDir.ifEmpty { System.getProperty("java.io.tmpdir") }).apply { mkdirs() }
        val base = File(name).name
        val stem = base.substringBeforeLast('.')
        var file = File(dir, base)
        var n = 1
        while (file.exists()) file = File(dir, "$stem (${n++})${base.removePrefix(stem)}")
        return file
    }

    // ---- calls ----

    fun openStream(op: String, callId: String, stream: Int, vararg pairs: Pair<String, Any?>): Int {
        streams[stream] = Stream(callId)
        return send("op" to op, "call_id" to callId, "stream" to stream, *pairs)
    }

    fun hangUp(stream: Int): Int {
        streams.remove(stream) ?: return -1
        return send("op" to "hangup", "stream" to stream)
    }

    /** Sends one frame of a joined stream, numbered by the stream's own seq. */
    fun sendMedia(kind: String, stream: Int, pts: Int, keyframe: Boolean?, data: ByteArray): Int {
        val s = streams[stream] ?: return -1
        return send("op" to kind, "stream" to stream, "seq" to s.seq.getAndIncrement(), "pts" to pts,
            "key" to keyframe, "data" to data.base64())
    }

    companion object {
        private const val DIAL_TIMEOUT_MS = 10_000
    }
}
