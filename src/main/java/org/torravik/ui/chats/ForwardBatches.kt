package org.torravik.ui.chats

/**
 * Groups runs of consecutive text items sharing one [ChatItem.Text.forwardBatchId] into a
 * [ChatListEntry.ForwardBatch], sorted by original time; every other item becomes a
 * [ChatListEntry.Single].
 */
fun groupForwards(items: List<ChatItem>): List<ChatListEntry> {
    fun ChatItem.batch(): String? = (this as? ChatItem.Text)?.forwardBatchId

    val out = ArrayList<ChatListEntry>(items.size)
    var run = ArrayList<ChatItem.Text>()

    fun flush() {
        if (run.isNotEmpty()) {
            // Items with no original time sort first; sortedBy is stable, so equal times keep log
            // order.
            out += ChatListEntry.ForwardBatch(run.sortedBy { it.forwardedOriginalMs ?: Long.MIN_VALUE })
        }
        run = ArrayList<ChatItem.Text>()
    }

    for (it in items) {
        val id = it.batch()
        if (id == null) {
            flush(); out += ChatListEntry.Single(it); continue
        }
        // A run only continues while batch ids match; a non-forward item (handled above) or a
        // different id ends it.
        if (run.isNotEmpty() && run.first().forwardBatchId != id) flush()
        // Only Text items return a batch id, so this cast always holds.
        run += it as ChatItem.Text
    }
    flush()
    return out
}

/** Header for a forward batch: the source name when all items share one non-empty source, else the message count. */
fun forwardBatchHeader(batch: List<ChatItem.Text>): String {
    // Null maps to "", so mixing null with a name gives two sources and the count header.
    val sources = batch.map { it.forwardedFrom ?: "" }.toSet()
    val single = batch.first().forwardedFrom
    return if (sources.size == 1 && !single.isNullOrEmpty()) "Forwarded from $single"
    else "Forwarded · ${batch.size} messages"
}
