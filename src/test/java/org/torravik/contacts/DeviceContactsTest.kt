/*
 * Feeds loadDeviceContacts a fixed set of contacts data rows through a provider registered under
 * ContactsContract.AUTHORITY. It then checks that the rows are merged per contact_id into one
 * DeviceContact each and come back in name order.
 */
package org.torravik.contacts

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceContactsTest {
    /** The device's contacts provider, holding the data rows below. */
    class DeviceContactsProvider : ContentProvider() {
        /**
         * Contact 1 has 123 twice and a blank number: the duplicate is kept and the blank dropped.
         * The row without a contact_id is dropped, and contact 3, which has only a photo row, does
         * not appear at all.
         */
        private val rows = listOf(
            mapOf("contact_id" to "2", "mimetype" to StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME to "Zoe", StructuredName.FAMILY_NAME to "Adams"),
            mapOf("contact_id" to "1", "mimetype" to StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME to "ana", StructuredName.FAMILY_NAME to "Lima", StructuredName.MIDDLE_NAME to "M"),
            mapOf("contact_id" to "1", "mimetype" to Organization.CONTENT_ITEM_TYPE, Organization.COMPANY to "Acme", Organization.TITLE to "Chef"),
            mapOf("contact_id" to "1", "mimetype" to Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to "123"),
            mapOf("contact_id" to "1", "mimetype" to Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to " "),
            mapOf("contact_id" to "1", "mimetype" to Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to "123"),
            mapOf("contact_id" to "2", "mimetype" to Email.CONTENT_ITEM_TYPE, Email.ADDRESS to "zoe@example.org"),
            mapOf("contact_id" to null, "mimetype" to Phone.CONTENT_ITEM_TYPE, Phone.NUMBER to "999"),
            mapOf("contact_id" to "3", "mimetype" to "vnd.android.cursor.item/photo"),
        )

        /**
         * Builds a MatrixCursor in the caller's projection and fills columns a row lacks with
         * null, so Zoe's absent middle name, company and title come back null and end up as empty
         * strings.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection).apply {
                // Only the selection args are honoured, as the set of wanted mimetypes; the
                // selection string is ignored, and null args return every row.
                rows.filter { args == null || it["mimetype"] in args }
                    .forEach { row -> addRow(projection!!.map { row[it] }) }
            }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun mergesRowsPerContactSortedByName() {
        Robolectric.setupContentProvider(DeviceContactsProvider::class.java, ContactsContract.AUTHORITY)
        val contacts = loadDeviceContacts(ApplicationProvider.getApplicationContext())
        // ana Lima comes before Zoe Adams, so the order is neither by family name nor by
        // case-sensitive given name.
        assertEquals(
            listOf(
                DeviceContact("1", "ana", "Lima", "M", "Acme", "Chef", listOf("123", "123"), emptyList()),
                DeviceContact("2", "Zoe", "Adams", "", "", "", emptyList(), listOf("zoe@example.org")),
            ),
            contacts,
        )
    }
}
