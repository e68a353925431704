/*
 * Stores events keyed by eventId and fetches or deletes them by target message id or by peer, the
 * two indexed columns. resolve fills in targetTimestamp for one event in place.
 */
package org.torravik.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.torravik.data.model.MessageEvent

@Dao
interface MessageEventDao {
    /**
     * IGNORE turns a repeated eventId into a no-op, so an event received twice is stored once and
     * the second insert returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(event: MessageEvent): Long

    @Query("SELECT * FROM message_events WHERE targetMessageId = :targetMessageId")
    fun getByTarget(targetMessageId: String): List<MessageEvent>

    @Query("SELECT * FROM message_events WHERE peerTorravikId = :peerTorravikId")
    fun getByPeer(peerTorravikId: String): List<MessageEvent>

    @Query("DELETE FROM message_events WHERE eventId = :eventId")
    fun deleteById(eventId: String)

    @Query("DELETE FROM message_events WHERE targetMessageId = :targetMessageId")
    fun deleteByTarget(targetMessageId: String)

    @Query("DELETE FROM message_events WHERE peerTorravikId = :peerTorravikId AND timestamp < :before")
    fun deleteByPeerBefore(peerTorravikId: String, before: Long)

    @Query("DELETE FROM message_events WHERE peerTorravikId = :peerTorravikId")
    fun deleteByPeer(peerTorravikId: String)

    @Query("UPDATE message_events SET targetTimestamp = :targetTimestamp WHERE eventId = :eventId")
    fun resolve(eventId: String, targetTimestamp: Long)
}
