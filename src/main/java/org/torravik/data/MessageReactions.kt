package org.torravik.data

import org.torravik.data.model.MessageEvent
import org.torravik.profile.ProfileInput

/**
 * The fixed quick-reaction set and the summariser that folds a chat's
 * `reaction` events into per-message chips. Kept pure (string + timestamp in,
 * chips out).
 */
object MessageReactions {
    /** The exact quick set offered in the picker, in display order. */
    val QUICK: List<String> = listOf("❤️", "👍", "😂", "😮", "😢", "🙏", "💩", "🤝")

    /** A row of five and a row of three for the picker grid. */
    val MENU_ROWS: List<List<String>> get() = listOf(QUICK.take(5), QUICK.drop(5))

    /**
     * A sender's latest statement for one emoji on one target: supersedes by
     * last-write-wins `(timestamp, eventId)`, so an add→remove→add resolves to
     * the newest, with a canonical replica-independent tie-break.
     */
    private data class Latest(val timestamp: Long, val eventId: String, val active: Boolean)

    /**
     * Equal timestamps fall back to comparing eventId strings, so every replica picks the same
     * winner. For example, (100, "b") beats (100, "a"). An identical statement is never newer than
     * itself.
     */
    private fun newer(a: Latest, b: Latest) =
        a.timestamp > b.timestamp || (a.timestamp == b.timestamp && a.eventId > b.eventId)

    /**
     * Fold [events] (the whole chat) into group reaction chips per target
     * message, each keyed under the message it reacts to.
     *
     * Per `(target, sender, emoji)` the latest statement by `(timestamp, eventId)`
     * wins, so un-reactions take effect. Only senders whose final statement is an
     * add contribute, each sender with at most three emoji, and only non-empty
     * groups are reported.
     */
    fun summarize(events: List<MessageEvent>, selfId: String): Map<String, List<ReactionSummary>> {
        // first is seeded with the first kept add's timestamp and only ever lowered by minOf.
        data class Tally(var count: Int, var mine: Boolean, var first: Long)

        // target -> sender -> emoji -> latest statement
        val latest = HashMap<String, HashMap<String, HashMap<String, Latest>>>()
        for (ev in events) {
            if (ev.kind != MessageEvent.KIND_REACTION) continue
            val emoji = ev.emoji ?: continue
            // Only a strict single-emoji grapheme counts; anything else is ignored.
            ProfileInput.singleEmoji(emoji) ?: continue
            /**
             * A remove is still recorded so it can supersede an older add from the same sender.
             */
            val candidate = Latest(ev.timestamp, ev.eventId, active = !ev.remove)
            val bySender = latest.getOrPut(ev.targetMessageId) { HashMap() }
            val byEmoji = bySender.getOrPut(ev.senderTorravikId) { HashMap() }
            val prior = byEmoji[emoji]
            /**
             * Keeping only strictly newer statements makes the result independent of event order
             * and ignores duplicate deliveries.
             */
            if (prior == null || newer(candidate, prior)) byEmoji[emoji] = candidate
        }

        val result = HashMap<String, List<ReactionSummary>>()
        for ((target, bySender) in latest) {
            // emoji -> (count, mine, earliestAdd).
            //
            // `earliestAdd` is the earliest `timestamp` among SURVIVING (active)
            // `reaction` events per emoji, used for deterministic chip ordering
            // (earliest surviving add first, then alphabetical). Note this is NOT
            // "first time the chip appears": a non-surviving statement (a remove,
            // or an older add superseded by a newer remove) does not place or
            // introduce the chip at all (filtered out below), so its timestamp can
            // never move a chip.
            val tallies = HashMap<String, Tally>()
            // The cap of three is applied per target after dropping removed emoji, so an
            // un-reaction frees a slot.
            for ((sender, byEmoji) in bySender) {
                // Each sender contributes at most three active emoji, earliest first.
                val kept = byEmoji.entries
                    .filter { it.value.active }
                    .sortedWith(compareBy({ it.value.timestamp }, { it.value.eventId }))
                    .take(MessageEvent.MAX_REACTIONS_PER_USER)
                for ((emoji, state) in kept) {
                    val t = tallies.getOrPut(emoji) { Tally(0, false, state.timestamp) }
                    t.count += 1
                    t.mine = t.mine || sender == selfId
                    // Keep the earliest add so re-adds don't reorder the chip.
                    t.first = minOf(t.first, state.timestamp)
                }
            }
            // Chips with the same earliest add are ordered by emoji string.
            val ordered = tallies.entries
                .sortedWith(compareBy({ it.value.first }, { it.key }))
                .map { ReactionSummary(it.key, it.value.count, it.value.mine) }
            // A target whose every statement ended as a remove gets no entry at all.
            if (ordered.isNotEmpty()) result[target] = ordered
        }
        return result
    }
}
