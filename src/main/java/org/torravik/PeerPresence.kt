package org.torravik

/** A peer's presence as last reported: online now, or when last seen (epoch ms; 0 or null for unknown). */
data class PeerPresence(val online: Boolean, val lastSeenMs: Long?)
