/*
 * Gives Room access to call_history: insert writes entries, getAllFlow reads them newest first,
 * and deleteById and clear remove one entry or all of them. getUnseenMissedCountFlow and
 * markAllSeen share the same filter, so after markAllSeen the count flow emits 0 until another
 * unseen missed call is inserted.
 */
package org.torravik.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import org.torravik.data.model.CallHistoryEntry

@Dao
interface CallHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entry: CallHistoryEntry): Long

    @Query("SELECT * FROM call_history ORDER BY timestamp DESC")
    fun getAllFlow(): Flow<List<CallHistoryEntry>>

    @Query("SELECT COUNT(*) FROM call_history WHERE status = 'MISSED' AND isSeen = 0")
    fun getUnseenMissedCountFlow(): Flow<Int>

    @Query("UPDATE call_history SET isSeen = 1 WHERE status = 'MISSED' AND isSeen = 0")
    fun markAllSeen()

    @Query("DELETE FROM call_history WHERE id = :id")
    fun deleteById(id: UUID)

    @Query("DELETE FROM call_history")
    fun clear()
}
