package org.torravik.ui.chats

import java.util.UUID

import org.torravik.data.DeliveryMark
import org.torravik.data.ReactionSummary

/**
 * One renderable row in the chat log: a text message or a file message.
 *
 * Every item gets a random [uid] when it is created, for use as a stable list key.
 */
sealed class ChatItem {
    /**
     * Declared outside the data-class constructors, so it takes no part in equals, hashCode or
     * toString, and copy() builds a new instance with a fresh uid. Two equal items still get
     * different uids, and every edited copy gets a new key.
     */
    val uid: String = UUID.randomUUID().toString()

    /** A text message. */
    data class Text(
        val id: UUID,
        val sender: String,
        val body: String,
        val timeMs: Long,
        val serverMessageId: String? = null,
        /** Non-null when this message is part of a forward. */
        val forwardedFrom: String? = null,
        /** Stable id shared by the messages produced from one forward operation. */
        val forwardBatchId: String? = null,
        /** Original epoch ms of the forwarded message, used to sort a forward batch. */
        val forwardedOriginalMs: Long? = null,
        /** Original sender id of a forwarded message. */
        val forwardedOriginalSenderId: String? = null,
        val edited: Boolean = false,
        val reactions: List<ReactionSummary> = emptyList(),
        val deliveryMark: DeliveryMark? = null,
    ) : ChatItem()

    /** A file message, shown as a file block. */
    data class FileNotif(
        val fileId: String,
        val name: String,
        val size: Long,
        val sender: String,
        val state: FileState = FileState.Idle,
        val timeMs: Long = System.currentTimeMillis(),
        /** Local path of the file, if known. */
        val path: String? = null,
        val id: UUID = UUID.randomUUID(),
        val deliveryMark: DeliveryMark? = null,
    ) : ChatItem()
}
