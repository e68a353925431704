package org.torravik.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Default id and createdAt are set fresh at each construction, but copy() keeps the original
 * values.
 */
@Entity(tableName = "chats")
data class Chat(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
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
    val resolvedTitle: String
        get() = title ?: peerTorravikId
}
