/*
 * Renders the contacts picker sheet over a view model seeded with two contacts and checks that a
 * tap on one reports exactly that contact.
 */
package org.torravik.ui.contacts

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.torravik.TorravikAppViewModel
import org.torravik.data.model.Contact

@RunWith(AndroidJUnit4::class)
class ContactScreensTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun pickerListsTheContactsToPickFrom() {
        val vm = TorravikAppViewModel()
        vm.contacts += listOf(Contact(torravikId = "bob", givenName = "Bob"), Contact(torravikId = "carol", givenName = "Carol"))
        val picked = mutableListOf<String>()
        rule.setContent { ContactsPickerSheet(vm, onSelectContact = { picked += it.torravikId }, onAddContact = {}, onDismiss = {}) }
        rule.onNodeWithText("Contacts").assertExists()
        rule.onNodeWithText("Carol").performClick()
        // runOnIdle reads picked only after Compose settles, so the click's callback has run; the
        // list must hold carol once and nothing for Bob.
        rule.runOnIdle { assertEquals(listOf("carol"), picked) }
    }
}
