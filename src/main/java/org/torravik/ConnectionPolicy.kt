package org.torravik

/**
 * Pure connection-policy logic shared by every client. Kept free of platform
 * and UI dependencies.
 */
public object ConnectionPolicy {
    /** Grace period, in milliseconds, for probing the call push channel. */
    public const val CALL_PUSH_PROBE_MS: Long = 5_000L

    // Reason markers that mean the server authoritatively rejected the
    // client's credentials; matched case-insensitively.
    private val AUTH_REJECTION_MARKERS =
        listOf(
            "server rejected the handshake",
            "server rejected the access token",
        )

    /**
     * True when [reason] is an authoritative auth rejection.
     */
    public fun isAuthRejection(reason: String?): Boolean =
        reason != null && AUTH_REJECTION_MARKERS.any { reason.contains(it, ignoreCase = true) }
}
