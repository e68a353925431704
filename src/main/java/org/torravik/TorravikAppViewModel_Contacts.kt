/*
 * Contact list operations for the view model: each runs repository work on the IO dispatcher and
 * then hands UI-state changes to the Main dispatcher. Saving and deleting also notify contactsSync
 * and finish by calling loadContacts, so the observed contacts list is rebuilt from storage rather
 * than patched in place.
 */
package org.torravik

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.torravik.data.model.Contact

/**
 * Fetches all contacts off the main thread, then replaces the list contents on Main; a null
 * repository yields an empty list, which clears the list.
 */
internal fun TorravikAppViewModel.loadContacts() {
    Log.d("TorravikDemo", "[loadContacts] starting")
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val all = repository?.getAllContacts() ?: emptyList()
            Log.d("TorravikDemo", "[loadContacts] got ${all.size} contacts")
            viewModelScope.launch(Dispatchers.Main) {
                contacts.clear()
                contacts.addAll(all)
            }
        } catch (e: Exception) {
            Log.e("TorravikDemo", "[loadContacts] error: ${e.message}", e)
            log("✗ load contacts failed: ${e.message}")
        }
    }
}

internal fun TorravikAppViewModel.saveContact(contact: Contact) {
    Log.d("TorravikDemo", "[saveContact] id=${contact.id} name=${contact.displayName} vid=${contact.torravikId}")
    viewModelScope.launch(Dispatchers.IO) {
        try {
            // Snapshot the pre-edit torravik_id (the lookup key) before we re-stamp.
            val original = repository?.getContactById(contact.id)?.torravikId
            // With no contactsSync the contact is stored as given; the stamped copy, not the
            // argument, is what gets persisted and passed to sync.
            val stamped = contactsSync?.stamp(contact) ?: contact
            repository?.upsertContact(stamped)
            // Receives the pre-edit id read above, so sync can match the old key even if the edit
            // changed it.
            contactsSync?.localEdited(stamped, original)
            Log.d("TorravikDemo", "[saveContact] upserted")
            loadContacts()
            // Refresh the current chat's contact banner
            if (pendingChatId != null) {
                updateContactBannerAfterSave(contact.torravikId, pendingChatId!!)
            }
        } catch (e: Exception) {
            Log.e("TorravikDemo", "[saveContact] error: ${e.message}", e)
            log("✗ save contact failed: ${e.message}")
        }
    }
}

internal fun TorravikAppViewModel.deleteContact(contact: Contact) {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            repository?.deleteContact(contact)
            contactsSync?.localDeleted(contact.torravikId)
            // Refresh the contacts page and the conversation list
            loadContacts()
            loadChats()
            // While chatting with this peer, show the contact banner again
            val chat = repository?.findChatByPeer(contact.torravikId)
            viewModelScope.launch(Dispatchers.Main) {
                // The banner returns only if the deleted contact is the peer currently being
                // chatted with and the chat still qualifies.
                if (chat != null && target == contact.torravikId && shouldShowContactBanner(chat)) {
                    showContactBanner = true
                    pendingContactTorravikId = chat.peerTorravikId
                    pendingContactDisplayName = chat.resolvedTitle
                    pendingChatId = chat.id
                }
            }
        } catch (e: Exception) {
            log("✗ delete contact failed: ${e.message}")
        }
    }
}
