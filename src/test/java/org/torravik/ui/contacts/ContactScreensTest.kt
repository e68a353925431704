package org.torravik.ui.contacts

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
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
    fun showsTheCardAndCallsWithTheChosenKind() {
        val calls = mutableListOf<String>()
        val contact = Contact(torravikId = "bob", givenName = "Bob", phoneNumbers = "+1 555|+1 556")
        rule.setContent {
            ContactDetailScreen(contact, null, isMuted = false, canCall = true, onMessage = {}, onCall = { calls += it },
                onToggleMute = {}, onEdit = {}, onDismiss = {})
        }
        rule.onNodeWithText("Contact").assertExists()
        rule.onNodeWithText("bob").assertExists()
        rule.onNodeWithText("+1 556").assertExists()
        rule.onNodeWithText("Bob").assertExists()
        rule.onNode(hasClickAction() and hasText("video")).performClick()
        rule.runOnIdle { assertEquals(listOf("video"), calls) }
    }

    @Test
    fun pickerListsTheContactsToPickFrom() {
        val vm = TorravikAppViewModel()
        vm.contacts += listOf(Contact(torravikId = "bob", givenName = "Bob"), Contact(torravikId = "carol", givenName = "Carol"))
        val picked = mutableListOf<String>()
        rule.setContent { ContactsPickerSheet(vm, onSelectContact = { picked += it.torravikId }, onAddContact = {}, onDismiss = {}) }
        rule.onNodeWithText("Contacts").assertExists()
        rule.onNodeWithText("Carol").performClick()
        rule.runOnIdle { assertEquals(listOf("carol"), picked) }
    }
}
