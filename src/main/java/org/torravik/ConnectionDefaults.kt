package org.torravik

/**
 * Connection defaults shared by every client.
 *
 * The default server host is hard-coded.
 */
object ConnectionDefaults {
    /** The default server host. */
    const val defaultHost: String = "app-server.example"

    /** transport id -> default port. */
    val portForTransport: Map<String, Int> =
        mapOf("ws" to 8443, "h2" to 8443, "h3" to 443, "quic" to 443, "grpc" to 9443)

    /** Host portion of an `host:port` (e.g. `app-server.example:8443`), or null. */
    fun extractHost(address: String): String? {
        val s = address.trim()
        if (s.isEmpty()) return null
        val i = s.lastIndexOf(':')
        // With no colon the trimmed input is returned whole, and ":8443" yields null. Splitting at
        // the last colon keeps any earlier colons in the host.
        return if (i < 0) s else s.substring(0, i).ifEmpty { null }
    }
}
