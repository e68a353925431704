/*
 * Pairs a contact list with a separate list of strings.
 */
package org.torravik.ui.screens

import org.torravik.data.model.Contact

class ContactsSearch(
    val contacts: List<Contact>,
    val serverOnly: List<String>,
)
