package org.torravik.data

/**
 * Read/delivered **receipt** status.
 *
 * A receipt is a `kind="receipt"` event whose `text` is the status.
 * Only these two statuses are valid.
 */
object ReceiptStatus {
    /** The message reached the recipient but has not been opened. */
    const val DELIVERED = "delivered"

    /** The recipient has read the message. */
    const val READ = "read"

    /**
     * Exact, case-sensitive match; any other text is invalid.
     */
    fun isValid(status: String): Boolean = status == DELIVERED || status == READ
}
