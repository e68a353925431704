/*
 * Exercises the contacts tab end to end: adding, editing and swipe-deleting a contact, searching
 * locally and on the relay, muting and calling from a contact's page, and opening a chat. It also
 * covers importing from the device's contacts and syncing with a second connection of the same
 * account. Each UI step is confirmed by reading the app's repository directly, so the test waits
 * for the database write rather than only for the screen.
 */
package org.torravik.e2e

import android.Manifest
import android.provider.ContactsContract
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.torravik.contacts.DeviceContactsTest

/** Issue 10, Contacts: each job from the app's start through its own screens, the relay as server. */
@RunWith(RobolectricTestRunner::class)
class ContactsAppJobsTest : AppJobs() {
    /**
     * Blocks the test thread on the IO dispatcher for the lookup; null means no contact has that
     * id. The !! needs the repository to be open.
     */
    private fun contact(id: String) = runBlocking(Dispatchers.IO) { vm.repository!!.getContactByTorravikId(id) }

    /** Types [text] into the editable field showing [placeholder]. */
    private fun typeInto(placeholder: String, text: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(placeholder)).onFirst().performTextReplacement(text)

    private fun addContact(id: String, givenName: String) {
        compose.onNode(hasContentDescription("Add contact")).performClick()
        awaitText("New Contact")
        typeInto("Torravik ID", id)
        typeInto("Given Name", givenName)
        tap("Save")
        // The wait is on the database, not the list, so later steps see the saved row.
        await("the contact") { contact(id) != null }
    }

    @Test
    fun addEditAndDeleteAContact() {
        launchSignedIn("alice")
        compose.onNodeWithTagClick("tab.contacts")
        addContact("bob", "Bob")
        awaitText("Bob")
        tap("Bob")
        awaitText("Torravik ID")
        compose.onNode(hasContentDescription("Edit")).performClick()
        awaitText("Edit Contact")
        // The edit form's given-name field already holds "Bob", so it is matched by that value.
        typeInto("Bob", "Robert")
        tap("Save")
        await("the edit") { contact("bob")?.givenName == "Robert" }
        compose.onNode(hasContentDescription("Back")).performClick()
        awaitText("Robert")
        // Swiping the row left reveals its Delete action.
        compose.onAllNodes(hasText("Robert")).onFirst().performTouchInput { swipeLeft() }
        compose.onNode(hasContentDescription("Delete")).performClick()
        awaitText("Delete Contact")
        // An exact, clickable "Delete" is the dialog's confirming button; the "Delete Contact"
        // title does not match it.
        compose.onAllNodes(hasText("Delete") and hasClickAction()).onFirst().performClick()
        await("the delete") { contact("bob") == null }
        awaitText("No contacts yet. Tap + to add a contact.")
    }

    @Test
    fun searchShowsLocalMatchesAndServerUsers() {
        harness.signUp("carol")
        launchSignedIn("alice")
        compose.onNodeWithTagClick("tab.contacts")
        addContact("bob", "Bob")
        addContact("dave", "Dave")
        // "bo" matches Bob but not Dave among the local contacts.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("bo")
        awaitText("Bob")
        assertFalse(shown("Dave"))
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("carol")
        // Moves the compose clock on by 500 ms so the search scheduled after typing runs against
        // the relay.
        compose.mainClock.advanceTimeBy(500)
        await("the server's match") { vm.userSearchResults.isNotEmpty() }
        awaitText("Add")
    }

    @Test
    fun contactDetailMutesAndCalls() {
        val bob = harness.connect("bob")
        // The permissions are granted up front, so starting the call shows no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        launchSignedIn("alice")
        compose.onNodeWithTagClick("tab.contacts")
        addContact("bob", "Bob")
        tap("Bob")
        awaitText("Torravik ID")
        compose.onAllNodes(hasText("mute") and hasClickAction()).onFirst().performClick()
        // The mute is read from the chat-list entry for that peer.
        await("the mute") { vm.chats.firstOrNull { it.peerTorravikId == "bob" }?.isMuted == true }
        compose.onAllNodes(hasText("audio") and hasClickAction()).onFirst().performClick()
        // poll gives null until an invite reaches bob, so await keeps the looper running until it
        // does.
        await("the call at bob") { bob.poll("invite") != null }
    }

    @Test
    fun contactDetailMessageOpensTheChat() {
        launchSignedIn("alice")
        compose.onNodeWithTagClick("tab.contacts")
        addContact("bob", "Bob")
        tap("Bob")
        compose.onAllNodes(hasText("message") and hasClickAction()).onFirst().performClick()
        await("the chat") { vm.target == "bob" }
        await("the chat's screen") { compose.onAllNodes(hasContentDescription("Send")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun importFillsTheNewContactFromTheDevicesContacts() {
        // Registers the test provider under the contacts authority, so the import reads that
        // provider's rows.
        Robolectric.setupContentProvider(DeviceContactsTest.DeviceContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        launchSignedIn("alice")
        compose.onNodeWithTagClick("tab.contacts")
        compose.onNode(hasContentDescription("Add contact")).performClick()
        tap("Import from Contacts")
        tap("Zoe Adams")
        awaitText("zoe@example.org")
        typeInto("Torravik ID", "zoe")
        tap("Save")
        await("the contact") { contact("zoe") != null }
        // The import fills in the given name, the family name and the email addresses.
        assertEquals(listOf("Zoe", "Adams", "zoe@example.org"), contact("zoe")!!.let { listOf(it.givenName, it.familyName, it.emailAddresses) })
    }

    @Test
    fun syncSendsLocalContactsAndBringsAnotherDevicesChange() {
        val alice = launchSignedIn("alice")
        compose.onNodeWithTagClick("tab.contacts")
        addContact("bob", "Bob")
        // A second connection as alice, opened with her sign-up result and acting as another
        // device.
        val tablet = harness.connect("alice", alice)
        await("bob on the server") {
            // Asks the relay for the contact list on every round, since the app's upload may still
            // be on its way.
            tablet.client.contactsSync(null)
            val page = JSONObject(tablet.next("contacts")[0] as String).getJSONArray("contacts")
            (0 until page.length()).any { page.getJSONObject(it).getString("torravik_id") == "bob" }
        }
        // The upsert from the other device is stamped with the current time.
        tablet.client.contactsUpsert(JSONArray(listOf(JSONObject().put("torravik_id", "erin").put("given_name", "Erin")
            .put("updated_at", System.currentTimeMillis()))).toString())
        tablet.next("contacts")
        awaitText("Erin")
    }
}
