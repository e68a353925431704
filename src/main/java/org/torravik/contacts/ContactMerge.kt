/*
 * Decides how remote contact records merge with local ones and serializes local contacts for
 * sending. action weighs a record's timestamp and deletion flag against local and pending-delete
 * timestamps. record builds the outgoing JSON object, and list and stored convert between
 * pipe-joined strings and lists.
 */
package org.torravik.contacts

import org.json.JSONArray
import org.json.JSONObject
import org.torravik.data.model.Contact

object ContactMerge {
    // Decides how a remote record relates to the local contact, based on the timestamps.
    fun action(
        recordUpdatedAt: Long,
        deleted: Boolean,
        localUpdatedAt: Long?,
        pendingDeleteAt: Long?,
        sentUpdatedAt: Long? = null,
    ): ContactMergeAction {
        // A pending local delete newer than the record overrides the record entirely, for example
        // pending 200 against record 150 gives IGNORE.
        if (pendingDeleteAt != null && pendingDeleteAt > recordUpdatedAt) return ContactMergeAction.IGNORE
        if (deleted) {
            return when (localUpdatedAt) {
                // A remote deletion for a contact with no local timestamp has nothing to remove.
                null -> ContactMergeAction.IGNORE
                else -> if (localUpdatedAt <= recordUpdatedAt) ContactMergeAction.DELETE else ContactMergeAction.IGNORE
            }
        }
        return when (localUpdatedAt) {
            null -> ContactMergeAction.ADOPT
            else -> when {
                // When the local timestamp equals sentUpdatedAt the record is adopted even if
                // older, for example sent 100, local 100, record 90 gives ADOPT.
                sentUpdatedAt != null && sentUpdatedAt == localUpdatedAt -> ContactMergeAction.ADOPT
                // Ties adopt the remote record.
                recordUpdatedAt >= localUpdatedAt -> ContactMergeAction.ADOPT
                else -> ContactMergeAction.IGNORE
            }
        }
    }

    /**
     * Falls back to createdAt when syncUpdatedAt is null.
     */
    fun updatedAt(contact: Contact): Long = contact.syncUpdatedAt ?: contact.createdAt

    fun record(contact: Contact): JSONObject = JSONObject().apply {
        put("torravik_id", contact.torravikId)
        putIfNotEmpty("given_name", contact.givenName)
        putIfNotEmpty("family_name", contact.familyName)
        putIfNotEmpty("middle_name", contact.middleName)
        putIfNotEmpty("organization", contact.organizationName)
        putIfNotEmpty("job_title", contact.jobTitle)
        // An empty list omits the key rather than writing an empty array.
        list(contact.phoneNumbers).ifEmpty { null }?.let { put("phones", JSONArray(it)) }
        list(contact.emailAddresses).ifEmpty { null }?.let { put("emails", JSONArray(it)) }
        putIfNotEmpty("notes", contact.notes)
        put("updated_at", updatedAt(contact))
    }

    private fun JSONObject.putIfNotEmpty(key: String, value: String?) {
        if (!value.isNullOrEmpty()) put(key, value)
    }

    // Stored values are joined with "|"; blank entries are dropped.
    fun list(stored: String?): List<String> = (stored ?: "").split("|").filter { it.isNotBlank() }

    /**
     * For example ["a", " ", "b"] becomes "a|b", and all-blank input gives null rather than an
     * empty string.
     */
    fun stored(values: List<String>): String? = values.filter { it.isNotBlank() }.joinToString("|").ifBlank { null }
}
