/*
 * Room row for one call in call_history, keyed by a random UUID unless one is given.
 */
package org.torravik.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Only MISSED calls start unseen unless isSeen is passed explicitly.
 */
@Entity(tableName = "call_history")
data class CallHistoryEntry(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val peerTorravikId: String,
    val kind: String,
    val isOutgoing: Boolean,
    val timestamp: Long,
    val duration: Long = 0,
    val status: CallHistoryStatus,
    val isSeen: Boolean = status != CallHistoryStatus.MISSED
)
