package org.torravik.data

import org.torravik.data.model.MessageEvent

/**
 * A sender's receipt **watermarks**: the newest of their own timestamps that are
 * known delivered / read. A receipt's `targetTimestamp` advances the watermark,
 * so a single newer receipt covers all older messages without per-message rows.
 *
 * Status is DERIVED per message, never stored: a message is read if its
 * timestamp is at or below [readUpTo], delivered if at or below [deliveredUpTo],
 * [DeliveryMark.PENDING] if it is still pending on this device, and
 * [DeliveryMark.SENT] otherwise.
 */
data class ReceiptWatermarks(
    val deliveredUpTo: Long? = null,
    val readUpTo: Long? = null,
) {
    /**
     * The mark for a message at [timestamp]. Receipt watermarks take
     * precedence over [pending]: if the recipient already proved delivery/read,
     * the message is never claimed less than that.
     */
    fun mark(timestamp: Long, pending: Boolean, showRead: Boolean): DeliveryMark {
        // With showRead false, a read message shows as DELIVERED at most, because from() also
        // advances deliveredUpTo on every read receipt.
        if (showRead && readUpTo != null && timestamp <= readUpTo) return DeliveryMark.READ
        if (deliveredUpTo != null && timestamp <= deliveredUpTo) return DeliveryMark.DELIVERED
        // pending is consulted only when no watermark covers the timestamp.
        if (pending) return DeliveryMark.PENDING
        return DeliveryMark.SENT
    }

    companion object {
        /**
         * Fold the receipts FROM [sender] in [events] into watermarks.
         * Every receipt advances the delivered watermark; only `read` ones
         * advance the read watermark. The max of each is kept.
         */
        fun from(events: List<MessageEvent>, sender: String): ReceiptWatermarks {
            var delivered: Long? = null
            var read: Long? = null
            for (ev in events) {
                if (ev.kind != MessageEvent.KIND_RECEIPT || ev.senderTorravikId != sender) continue
                // Receipts without a targetTimestamp cannot move either watermark.
                val target = ev.targetTimestamp ?: continue
                if (ev.text == ReceiptStatus.READ) {
                    // The first target seeds the max. For example, read targets 50 then 30 keep
                    // 50.
                    read = maxOf(read ?: target, target)
                }
                // This runs for every targeted receipt whatever its text, so deliveredUpTo is
                // never below readUpTo.
                delivered = maxOf(delivered ?: target, target)
            }
            return ReceiptWatermarks(delivered, read)
        }
    }
}
