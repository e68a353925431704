package org.torravik.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * An event that refers to a message: a receipt, an edit or a reaction.
 */
@Entity(tableName = "message_events", indices = [Index("targetMessageId"), Index("peerTorravikId")])
data class MessageEvent(
    /**
     * Unique event ID.
     */
    @PrimaryKey val eventId: String,

    /**
     * Peer's torravik ID - the other party in the conversation.
     */
    val peerTorravikId: String,

    /**
     * The message ID this event affects.
     */
    val targetMessageId: String,

    /**
     * Sender's torravik ID.
     */
    val senderTorravikId: String,

    /**
     * Kind of event (see constant values below).
     */
    val kind: String,

    /**
     * For edit events: the new message text.
     */
    val text: String? = null,

    /**
     * For reaction events: the emoji.
     */
    val emoji: String? = null,

    /**
     * For reaction events: flag for removing the reaction from the message.
     */
    val remove: Boolean = false,

    /**
     * Event timestamp, Unix milliseconds.
     */
    val timestamp: Long,

    /**
     * Timestamp of the target message, Unix milliseconds, if known.
     */
    val targetTimestamp: Long? = null
) {
    /**
     * kind is a plain String, so nothing in this class limits it to the three values below. Also,
     * no check ties text to KIND_EDIT or ties emoji and remove to KIND_REACTION.
     */
    companion object {
        /**
         * Event kind types.
         */
        const val KIND_RECEIPT = "receipt"
        const val KIND_EDIT = "edit"
        const val KIND_REACTION = "reaction"

        /**
         * How long a message can be edited (24 hours in milliseconds).
         */
        const val EDIT_WINDOW_MS = 86_400_000L

        /**
         * Maximum reactions per user.
         */
        const val MAX_REACTIONS_PER_USER = 3
    }
}
