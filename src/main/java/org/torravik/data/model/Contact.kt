package org.torravik.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A contact record.
 *
 * Cached details about a torravik user, metadata, and contact information.
 */
@Entity(tableName = "contacts")
data class Contact(
    @PrimaryKey val id: UUID = UUID.randomUUID(),

    /**
     * Torravik ID of the contact.
     * 1-24 lowercase alphanumeric characters and underscores.
     */
    val torravikId: String,

    /**
     * First name of the contact, if available.
     */
    val givenName: String? = null,

    /**
     * Last name of the contact, if available.
     */
    val familyName: String? = null,

    /**
     * Middle name of the contact, if available.
     */
    val middleName: String? = null,

    /**
     * Organization name, if available.
     */
    val organizationName: String? = null,

    /**
     * Job title, if available.
     */
    val jobTitle: String? = null,

    /**
     * Phone numbers of the contact.
     */
    val phoneNumbers: String? = null,

    /**
     * Email addresses of the contact.
     */
    val emailAddresses: String? = null,

    /**
     * Free-form notes.
     */
    val notes: String? = null,

    /**
     * Optional avatar image data.
     */
    val avatarData: ByteArray? = null,

    val cnIdentifier: String? = null,

    val createdAt: Long = System.currentTimeMillis(),

    val syncUpdatedAt: Long? = null,

    val syncPending: Boolean? = null,
) {
    companion object {
        /**
         * Valid torravik ID pattern:
         * - 1-24 characters.
         * - lowercase alphanumeric characters.
         * - underscores.
         */
        private val TORRAVIK_ID_PATTERN = Regex("""^[a-z0-9_]{1,24}$""")

        /**
         * Validates the length and format of a torravik id.
         * Torravik Ids are 1-24 lowercase alphanumeric characters and/or underscores.
         *
         * @param torravikId The torravik ID to check.
         * @return `true` if the torravik ID matches the pattern, `false` otherwise.
         */
        fun isValidTorravikId(torravikId: String): Boolean {
            // matches() requires the whole string to fit the pattern. An empty ID or one with 25
            // characters fails, and uppercase input is rejected rather than lowercased.
            return torravikId.matches(TORRAVIK_ID_PATTERN)
        }
    }

    /**
     * Joins the trimmed, non-empty name parts into a display name.
     *
     * Falls back to null if no name parts are available.
     */
    val displayName: String?
        get() {
            // middleName is left out, while organization and job title follow the names. Each part
            // is trimmed before the empty check, so whitespace-only parts drop out. For example,
            // givenName " Ana ", familyName "   " and jobTitle "Chef" give "Ana Chef".
            val parts = listOfNotNull(givenName?.trim(), familyName?.trim(), organizationName?.trim(), jobTitle?.trim())
                .filter { !it.isEmpty() }
            // Null, not an empty string, when every part is missing or blank.
            if (parts.isEmpty()) return null
            return parts.joinToString(" ")
        }


}
