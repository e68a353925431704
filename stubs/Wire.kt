// Stands in for the wire of the native library torravik_jni: how it reaches the app's server
// (here the relay in Relay.kt) and how it hands out handles. One JSON object per line over TCP on
// 127.0.0.1; binary payloads travel as base64.
package org.torravik.stubs

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Closeable
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

internal class Wire(private val socket: Socket) : Closeable {
    private val input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
    private val output = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))

    /** The next frame, or null once the peer has closed the connection. */
    fun read(): JSONObject? = input.readLine()?.let(::JSONObject)

    fun send(frame: JSONObject) = synchronized(output) {
        output.write(frame.toString())
        output.write("\n")
        output.flush()
    }

    /** Drops the dial timeout from reads, for a connection that waits for pushes. */
    fun keepOpen() {
        socket.soTimeout = 0
    }

    override fun close() {
        runCatching { socket.close() }
    }

    companion object {
        /** Dials "host:port"; without a port, the ws/h2 default of the app's settings. */
        fun dial(addr: String, timeoutMs: Int): Wire {
            val colon = addr.lastIndexOf(':')
            val host = if (colon > 0) addr.substring(0, colon) else addr
            val port = if (colon > 0) addr.substring(colon + 1).toInt() else 8443
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                socket.soTimeout = timeoutMs
            } catch (e: Exception) {
                socket.close()
                throw e
            }
            return Wire(socket)
        }
    }
}

/** The native side's handle table: every handle it gives out is a key here, 0 never is. */
internal object Handles {
    private val next = AtomicLong()
    private val table = ConcurrentHashMap<Long, Any>()

    fun put(value: Any): Long = next.incrementAndGet().also { table[it] = value }
    fun lookup(handle: Long): Any? = table[handle]
    inline fun <reified T> get(handle: Long): T? = lookup(handle) as? T
    fun remove(handle: Long): Any? = table.remove(handle)
}

internal fun frame(vararg pairs: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in pairs) put(k, v) }

internal fun ByteArray.base64(): String = Base64.getEncoder().encodeToString(this)

internal fun JSONObject.bytes(key: String): ByteArray = Base64.getDecoder().decode(getString(key))

private val random = SecureRandom()

/** A random lowercase hex string of [length] characters, for ids, tokens and passwords. */
internal fun randomHex(length: Int): String {
    val bytes = ByteArray((length + 1) / 2).also(random::nextBytes)
    return bytes.joinToString("") { "%02x".format(it) }.take(length)
}
