/*
 * Builds the device's contact list by reading name, organization, phone and email rows from the
 * Android contacts provider in one query. Rows are grouped by contact id into MutableDeviceContact
 * builders kept in first-seen order. Each builder is then converted to a DeviceContact, and the
 * result is sorted by display name. A contact with no rows of these four kinds never appears.
 */
package org.torravik.contacts

import android.content.Context
import android.provider.ContactsContract

/**
 * Returns an empty list when the query returns null. Reading the contacts provider requires the
 * READ_CONTACTS permission.
 */
fun loadDeviceContacts(context: Context): List<DeviceContact> {
    // The linked map keeps contacts in the order their first row arrives. That order decides ties
    // after the stable sort at the end.
    val byId = linkedMapOf<String, MutableDeviceContact>()
    val projection = arrayOf(
        ContactsContract.Data.CONTACT_ID,
        ContactsContract.Data.MIMETYPE,
        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
        ContactsContract.CommonDataKinds.Organization.COMPANY,
        ContactsContract.CommonDataKinds.Organization.TITLE,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Email.ADDRESS
    )
    // The four placeholders match the four MIME types in selectionArgs, so the two counts must
    // change together.
    val selection = "${ContactsContract.Data.MIMETYPE} IN (?, ?, ?, ?)"
    val selectionArgs = arrayOf(
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
    )

    // No sort order is passed, so a contact's rows can arrive in any order and mixed with other
    // contacts' rows; the grouping below handles that.
    context.contentResolver.query(
        ContactsContract.Data.CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        null
    )?.use { cursor ->
        val contactIdIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID)
        // Each lookup throws if the column is not in the projection above, so the projection and
        // these lookups must be kept in step.
        val mimeIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE)
        val givenIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
        val familyIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
        val middleIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)
        val organizationIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.COMPANY)
        val jobTitleIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Organization.TITLE)
        val phoneIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
        val emailIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS)

        while (cursor.moveToNext()) {
            // Rows without a contact id are skipped, since they cannot be grouped.
            val contactId = cursor.getString(contactIdIndex) ?: continue
            // getOrPut creates a builder on the first row for an id and reuses it for later rows,
            // which merges all of that contact's data rows.
            val contact = byId.getOrPut(contactId) { MutableDeviceContact(contactId) }
            when (cursor.getString(mimeIndex)) {
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                    // A null column keeps the earlier value. If a contact has several name rows,
                    // the last non-null value for each field wins.
                    cursor.getString(givenIndex)?.let { contact.givenName = it }
                    cursor.getString(familyIndex)?.let { contact.familyName = it }
                    cursor.getString(middleIndex)?.let { contact.middleName = it }
                }

                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                    cursor.getString(organizationIndex)?.let { contact.organizationName = it }
                    cursor.getString(jobTitleIndex)?.let { contact.jobTitle = it }
                }

                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                    // Blank numbers are dropped, but duplicates are kept, one entry per phone row.
                    cursor.getString(phoneIndex)?.takeIf { it.isNotBlank() }?.let { contact.phoneNumbers += it }
                }

                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                    cursor.getString(emailIndex)?.takeIf { it.isNotBlank() }?.let { contact.emailAddresses += it }
                }
            }
        }
    }

    // Lowercasing makes the sort ignore case, so "bob" comes before "Carol". Contacts with no
    // given or family name have an empty display name and sort first.
    return byId.values
        .map { it.toDeviceContact() }
        .sortedBy { it.displayName.lowercase() }
}
