/*
 * Defines the Room row stored in the chat_messages table, one per message, holding text or file
 * details plus optional forwarding, edit and pending fields.
 */
package org.torravik.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Defaults are evaluated at each construction, so a message built without id or timestamp gets a
 * fresh random UUID and the current millisecond time, and fileState starts as IDLE.
 */
@Entity(tableName = "chat_messages")
data class ChatMessage(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val chatId: UUID,
    val kind: String,
    val senderTorravikId: String,
    val isOutgoing: Boolean,
    val body: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val filePath: String? = null,
    val fileId: String? = null,
    val fileState: String = "IDLE",
    val timestamp: Long = System.currentTimeMillis(),
    val serverMessageId: String? = null,
    val forwardedOriginalMessageId: String? = null,
    val forwardedOriginalSenderId: String? = null,
    val forwardedOriginalSenderName: String? = null,
    val forwardedBatchId: String? = null,
    val forwardedOriginalTimestamp: Long? = null,
    val editedAt: Long? = null,
    val pendingSince: Long? = null
)
