/*
 * Origin details carried by a forwarded message; batch id and timestamp are optional.
 */
package org.torravik.data

data class ForwardedMeta(
    val originalMessageId: String,
    val originalSenderId: String,
    val originalSenderName: String?,
    val batchId: String? = null,
    val originalTs: Long? = null,
)
