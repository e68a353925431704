package org.torravik.data.model

import java.util.UUID

/**
 * Default id and createdAt are set fresh at each construction, but copy() keeps the original
 * values.
 */
data class Chat(
    val id: UUID = UUID.randomUUID(),
    val peerTorravikId: String,
    val contactId: UUID? = null,
    val title: String? = null,
    val lastMessageAt: Long? = null,
    val contactSuggested: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val isMuted: Boolean = false,
    val unreadCount: Int = 0
) {
    // Falls back to the peer's Torravik ID when no title is set
    fun getResolvedTitle(): String {
        return title ?: peerTorravikId
    }
}
