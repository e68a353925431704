/*
 * Gives Room access to chat_messages, addressed four ways: by UUID id, by chatId in timestamp
 * order, by fileId for transfers, and by wireId or serverMessageId. Chat reads return newest
 * first, either capped by a limit that defaults to 100 or in full. The Before variants page back
 * from a timestamp. File transfer state is changed in place by fileId, while edits write body and
 * editedAt together.
 */
package org.torravik.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import org.torravik.data.model.ChatMessage

@Dao
interface MessageDao {
    @Query("SELECT * FROM chat_messages WHERE chatId = :chatId ORDER BY timestamp DESC LIMIT :limit")
    fun getByChatIdFlow(chatId: UUID, limit: Int = 100): Flow<List<ChatMessage>>

    @Query("SELECT * FROM chat_messages WHERE chatId = :chatId ORDER BY timestamp DESC LIMIT :limit")
    fun getByChatId(chatId: UUID, limit: Int = 100): List<ChatMessage>

    /**
     * For paging, pass the oldest timestamp of the previous page as before. Because the comparison
     * is strictly less-than, a page ending at 1000 leads to rows timestamped below 1000, without
     * the boundary row again.
     */
    @Query("SELECT * FROM chat_messages WHERE chatId = :chatId AND timestamp < :before ORDER BY timestamp DESC LIMIT :limit")
    fun getByChatIdBefore(chatId: UUID, before: Long, limit: Int = 100): List<ChatMessage>

    @Query("SELECT * FROM chat_messages WHERE chatId = :chatId ORDER BY timestamp DESC")
    fun getAllByChatId(chatId: UUID): List<ChatMessage>

    @Query("SELECT * FROM chat_messages WHERE chatId = :chatId AND timestamp < :before ORDER BY timestamp DESC")
    fun getAllByChatIdBefore(chatId: UUID, before: Long): List<ChatMessage>

    @Query("SELECT * FROM chat_messages WHERE id = :id")
    fun getById(id: UUID): ChatMessage?

    @Query("SELECT * FROM chat_messages WHERE chatId = :chatId ORDER BY timestamp DESC LIMIT 1")
    fun getLastMessage(chatId: UUID): ChatMessage?

    @Insert
    fun insert(message: ChatMessage): Long

    /**
     * IGNORE skips each message whose primary key already exists and inserts the rest. insert, by
     * contrast, uses Room's default abort strategy and fails on a duplicate.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(messages: List<ChatMessage>)

    @Delete
    fun delete(message: ChatMessage)

    @Query("DELETE FROM chat_messages WHERE id = :id")
    fun deleteById(id: UUID)

    /** Deletes all messages of [chatId] in one statement. */
    @Query("DELETE FROM chat_messages WHERE chatId = :chatId")
    fun deleteByChatId(chatId: UUID)

    @Query("SELECT * FROM chat_messages WHERE fileId = :fileId")
    fun getByFileId(fileId: String): ChatMessage?
    
    @Query("UPDATE chat_messages SET fileState = :state WHERE fileId = :fileId")
    fun updateFileState(fileId: String, state: String)
    
    /**
     * Sets fileState to the literal 'completed' and the path in one statement, for every row
     * carrying that fileId.
     */
    @Query("UPDATE chat_messages SET fileState = 'completed', localPath = :localPath WHERE fileId = :fileId")
    fun updateFileCompletion(fileId: String, localPath: String)

    @Query("DELETE FROM chat_messages WHERE chatId = :chatId AND timestamp < :before")
    fun deleteByChatIdBefore(chatId: UUID, before: Long)

    /**
     * wireId is looked up only within one chat, so the same wireId in two chats gives separate
     * rows.
     */
    @Query("SELECT * FROM chat_messages WHERE chatId = :chatId AND wireId = :wireId LIMIT 1")
    fun getByWireIdInChat(chatId: UUID, wireId: String): ChatMessage?

    @Query("DELETE FROM chat_messages WHERE chatId = :chatId AND wireId = :wireId")
    fun deleteByWireIdInChat(chatId: UUID, wireId: String)

    @Query("UPDATE chat_messages SET body = :body, editedAt = :editedAt WHERE id = :id")
    fun updateEdit(id: UUID, body: String, editedAt: Long)

    /**
     * Has no chatId filter, so the lookup spans all chats and returns one row even if several
     * share the id.
     */
    @Query("SELECT * FROM chat_messages WHERE serverMessageId = :serverMessageId LIMIT 1")
    fun getByServerMessageId(serverMessageId: String): ChatMessage?

    /** How many incoming messages in [chatId] are newer than timestamp [after]. */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE chatId = :chatId AND isOutgoing = 0 AND timestamp > :after")
    fun countIncomingAfter(chatId: UUID, after: Long): Int

    /** Number of stored messages with this server message id. */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE serverMessageId = :serverMessageId")
    fun countByServerMessageId(serverMessageId: String): Int

    /** Clears the pending marker of the message with [serverMessageId]. */
    @Query("UPDATE chat_messages SET pendingSince = NULL WHERE serverMessageId = :serverMessageId")
    fun clearPending(serverMessageId: String): Int
}
