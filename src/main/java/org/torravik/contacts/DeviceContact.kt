/*
 * Holds one contact's names, organization, phone numbers and emails.
 */
package org.torravik.contacts

data class DeviceContact(
    val id: String,
    val givenName: String,
    val familyName: String,
    val middleName: String,
    val organizationName: String,
    val jobTitle: String,
    val phoneNumbers: List<String>,
    val emailAddresses: List<String>
) {
    /**
     * Skips blank parts: given "Ann" with family " " gives "Ann"; both blank gives an empty name.
     */
    val displayName: String
        get() = listOf(givenName, familyName)
            .filter { it.isNotBlank() }
            .joinToString(" ")
}
