/*
 * Gives Room access to contacts, keyed by a UUID id and looked up by torravikId. The list queries
 * sort by displayName with the UNICODE collation rather than byte order. Writes come in three
 * forms: insert skips a conflicting key, update changes only an existing row, and upsert replaces
 * it.
 */
package org.torravik.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import org.torravik.data.model.Contact

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY displayName COLLATE UNICODE")
    fun getAllContactsFlow(): Flow<List<Contact>>

    @Query("SELECT * FROM contacts ORDER BY displayName COLLATE UNICODE")
    fun getAllContacts(): List<Contact>

    @Query("SELECT * FROM contacts WHERE id = :id")
    fun getById(id: UUID): Contact?

    @Query("SELECT * FROM contacts WHERE torravikId = :torravikId LIMIT 1")
    fun getByTorravikId(torravikId: String): Contact?

    @Query("SELECT * FROM contacts WHERE torravikId = :torravikId LIMIT 1")
    fun existsByTorravikId(torravikId: String): Contact?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(contact: Contact): Long

    @Update
    fun update(contact: Contact)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(contact: Contact): Long

    @Delete
    fun delete(contact: Contact)

    /**
     * Matches on either the name or torravikId, in no set order. An empty query returns every
     * contact.
     */
    @Query("SELECT * FROM contacts WHERE displayName LIKE '%' || :query || '%' OR torravikId LIKE '%' || :query || '%'")
    fun searchContacts(query: String): List<Contact>
}
