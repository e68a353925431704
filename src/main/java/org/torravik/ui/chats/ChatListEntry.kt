package org.torravik.ui.chats

/** A renderable row in the chat: a single message, or a run of consecutive text messages
 * forwarded from one batch, shown as one grouped bubble. [key] is a stable list key. */
sealed class ChatListEntry {
    abstract val key: String

    data class Single(val item: ChatItem) : ChatListEntry() {
        override val key: String get() = item.uid
    }

    /** Consecutive text messages sharing one [ChatItem.Text.forwardBatchId]. */
    data class ForwardBatch(val items: List<ChatItem.Text>) : ChatListEntry() {
        /**
         * Uses the last-sorted item's uid, so the key changes when a later-sorting item joins or
         * that item is copied.
         */
        override val key: String get() = items.last().uid
    }
}
