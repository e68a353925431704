/*
 * Gives Room access to the chats table, keyed by a UUID id and also looked up by peer id. Inserts
 * come in replacing and ignoring forms. Single-column UPDATE queries change the title, contact
 * link, mute state, suggestion flag, lastMessageAt and unread counter in place. The Flow queries
 * re-emit whenever the table changes.
 */
package org.torravik.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import org.torravik.data.model.Chat

@Dao
interface ChatDao {
    @Query("SELECT * FROM chats ORDER BY lastMessageAt DESC")
    fun getAllChatsFlow(): Flow<List<Chat>>

    @Query("SELECT * FROM chats ORDER BY lastMessageAt DESC")
    fun getAllChats(): List<Chat>

    @Query("SELECT * FROM chats WHERE id = :id")
    fun getById(id: UUID): Chat?

    @Query("SELECT * FROM chats WHERE peerTorravikId = :peerTorravikId LIMIT 1")
    fun getByPeerTorravikId(peerTorravikId: String): Chat?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(chat: Chat): Long

    /**
     * IGNORE leaves an existing row with the same primary key untouched, and Room then returns -1
     * instead of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIfAbsent(chat: Chat): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(chat: Chat): Long

    @Delete
    fun delete(chat: Chat)

    @Query("UPDATE chats SET lastMessageAt = :timestamp WHERE id = :chatId")
    fun updateLastMessageAt(chatId: UUID, timestamp: Long)

    @Query("UPDATE chats SET title = :title WHERE id = :chatId")
    fun updateTitle(chatId: UUID, title: String)

    /** When a contact is deleted: switch their chat to plain unknown mode. */
    @Query("UPDATE chats SET contactId = NULL, isKnownContact = 0, title = peerTorravikId WHERE contactId = :contactId")
    fun unlinkContact(contactId: UUID)

    @Query("UPDATE chats SET contactSuggested = :suggested WHERE id = :chatId")
    fun updateContactSuggested(chatId: UUID, suggested: Boolean)

    @Query("UPDATE chats SET isMuted = :muted WHERE id = :chatId")
    fun updateMuted(chatId: UUID, muted: Boolean)

    /**
     * The unreadCount != 0 guard makes the returned row count 1 only when a nonzero count was
     * actually reset. It is 0 when the count was already clear or the chat does not exist.
     */
    @Query("UPDATE chats SET unreadCount = 0 WHERE id = :chatId AND unreadCount != 0")
    fun clearUnread(chatId: UUID): Int

    /** Clamp unreadCount of [chatId] to [count]. No-op if already at or below [count]. */
    @Query("UPDATE chats SET unreadCount = :count WHERE id = :chatId AND unreadCount > :count")
    fun capUnread(chatId: UUID, count: Int): Int

    @Query("UPDATE chats SET unreadCount = unreadCount + 1 WHERE id = :chatId")
    fun incrementUnread(chatId: UUID)

    /**
     * Counts chats, not messages: two unmuted chats with 3 and 5 unread plus a muted one with 2
     * give 2.
     */
    @Query("SELECT COUNT(*) FROM chats WHERE unreadCount > 0 AND isMuted = 0")
    fun observeTotalUnread(): Flow<Int>

    /**
     * The query text is spliced into a LIKE pattern, so % and _ in it act as wildcards. An empty
     * query matches every chat whose title is not null.
     */
    @Query("SELECT * FROM chats WHERE title LIKE '%' || :query || '%' ORDER BY lastMessageAt DESC")
    fun searchChats(query: String): List<Chat>
}
