package org.torravik.data.model

import java.util.UUID

/**
 * Only MISSED entries start unseen unless isSeen is passed explicitly.
 */
data class CallHistoryEntry(
    val id: UUID = UUID.randomUUID(),
    val peerTorravikId: String,
    val kind: String,
    val isOutgoing: Boolean,
    val timestamp: Long,
    val duration: Long = 0,
    val status: CallHistoryStatus,
    val isSeen: Boolean = status != CallHistoryStatus.MISSED
)
