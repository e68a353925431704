/*
 * Pins down ContactMerge's pure rules: action weighs the server record's stamp and deleted flag
 * against the local row's stamp, a pending local deletion and the stamp last sent, and answers
 * ADOPT, DELETE or IGNORE, while record and stored turn a Contact into its wire form and a list
 * back into its stored string.
 */
package org.torravik.contacts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.torravik.contacts.ContactMergeAction.ADOPT
import org.torravik.contacts.ContactMergeAction.DELETE
import org.torravik.contacts.ContactMergeAction.IGNORE
import org.torravik.data.model.Contact

class ContactMergeTest {
    @Test
    fun lastWriterWinsOnUpdatedAt() {
        // Ties go to the server: a record stamped 10 against a local 10 is adopted, 5 against 10
        // is ignored, and with no local row anything is adopted.
        assertEquals(ADOPT, ContactMerge.action(20, false, localUpdatedAt = 10, pendingDeleteAt = null))
        assertEquals(ADOPT, ContactMerge.action(10, false, localUpdatedAt = 10, pendingDeleteAt = null))
        assertEquals(IGNORE, ContactMerge.action(5, false, localUpdatedAt = 10, pendingDeleteAt = null))
        assertEquals(ADOPT, ContactMerge.action(5, false, localUpdatedAt = null, pendingDeleteAt = null))
        // The server's answer to our own upsert is taken while the row is unchanged since sending.
        assertEquals(ADOPT, ContactMerge.action(5, false, localUpdatedAt = 10, pendingDeleteAt = null, sentUpdatedAt = 10))
        // Once the row has been edited after sending (12 against the sent 10), the older answer is
        // ignored again.
        assertEquals(IGNORE, ContactMerge.action(5, false, localUpdatedAt = 12, pendingDeleteAt = null, sentUpdatedAt = 10))
    }

    @Test
    fun tombstonesOnBothSides() {
        // A local deletion newer than the record wins; an equal one does not.
        assertEquals(IGNORE, ContactMerge.action(10, false, localUpdatedAt = null, pendingDeleteAt = 11))
        assertEquals(ADOPT, ContactMerge.action(10, false, localUpdatedAt = null, pendingDeleteAt = 10))
        // A remote tombstone at 10 still loses to a local deletion pending since 11.
        assertEquals(IGNORE, ContactMerge.action(10, true, localUpdatedAt = 5, pendingDeleteAt = 11))
        // A remote deletion removes a local row that is not newer.
        assertEquals(DELETE, ContactMerge.action(10, true, localUpdatedAt = 10, pendingDeleteAt = null))
        assertEquals(IGNORE, ContactMerge.action(10, true, localUpdatedAt = 11, pendingDeleteAt = null))
        assertEquals(IGNORE, ContactMerge.action(10, true, localUpdatedAt = null, pendingDeleteAt = null))
    }

    @Test
    fun recordCarriesOnlyFilledFieldsAndTheStamp() {
        val record = ContactMerge.record(
            Contact(torravikId = "ana", givenName = "Ana", familyName = "", phoneNumbers = "1| |2", createdAt = 3)
        )
        assertEquals("ana", record.getString("torravik_id"))
        assertEquals("Ana", record.getString("given_name"))
        assertFalse(record.has("family_name") || record.has("emails"))
        // The stored phone string 1| |2 is split on the bar and its blank middle entry dropped, so
        // the array holds only 1 and 2.
        assertEquals("[\"1\",\"2\"]", record.getJSONArray("phones").toString())
        assertEquals(3L, record.getLong("updated_at"))
        // stored goes the other way: blank entries are dropped before joining with a bar, and a
        // list of only blanks gives null rather than an empty string.
        assertEquals("a|b", ContactMerge.stored(listOf("a", " ", "b")))
        assertNull(ContactMerge.stored(listOf(" ")))
    }
}
