/*
 * Mutable builder that collects one contact's fields while provider rows are read. Fields start as
 * empty strings and lists, and the builder is converted once into a DeviceContact.
 */
package org.torravik.contacts

@Suppress("TooManyFunctions")
internal class MutableDeviceContact(
    val id: String
) {
    var givenName: String = ""
    var familyName: String = ""
    var middleName: String = ""
    var organizationName: String = ""
    var jobTitle: String = ""
    val phoneNumbers: MutableList<String> = mutableListOf()
    val emailAddresses: MutableList<String> = mutableListOf()

    /**
     * toList copies both lists, so later changes to the builder do not reach the returned contact.
     */
    fun toDeviceContact(): DeviceContact =
        DeviceContact(
            id = id,
            givenName = givenName,
            familyName = familyName,
            middleName = middleName,
            organizationName = organizationName,
            jobTitle = jobTitle,
            phoneNumbers = phoneNumbers.toList(),
            emailAddresses = emailAddresses.toList()
        )
}
