package org.torravik.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.torravik.TorravikAppViewModel
import org.torravik.data.TorravikDatabase
import org.torravik.data.model.CallHistoryEntry
import org.torravik.data.model.CallHistoryStatus
import org.torravik.data.model.Chat
import org.torravik.data.model.Contact

/** The Chats, Contacts and Calls tabs over the view model's state. */
@RunWith(AndroidJUnit4::class)
class TabScreensTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = TorravikAppViewModel()

    @After fun closeDatabase() = TorravikDatabase.destroyInstance()

    @Test
    fun chatsListsFiltersAndOpensChats() {
        val opened = mutableListOf<Chat>()
        vm.chats += listOf(Chat(peerTorravikId = "bob"), Chat(peerTorravikId = "carol", title = "Carol"))
        rule.setContent { ChatsTabScreen(vm, onNewChat = {}, onChatClick = { opened += it }) }
        rule.onNodeWithText("Torravik").assertExists()
        rule.onNodeWithText("Carol").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("zed")
        rule.onNodeWithText("No chats matching \"zed\"").assertExists()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("bob").performClick()
        rule.runOnIdle { assertEquals(listOf("bob"), opened.map { it.peerTorravikId }) }
    }

    @Test
    fun contactsListsContactsAndOpensOne() {
        val opened = mutableListOf<Contact>()
        rule.setContent { ContactsTabScreen(vm, onAddContact = {}, onContactClick = { opened += it }, onEditContact = {}) }
        rule.onNodeWithText("No contacts yet. Tap + to add a contact.").assertExists()
        rule.runOnIdle { vm.contacts += Contact(torravikId = "bob", givenName = "Bob") }
        rule.onNodeWithText("Bob").performClick()
        rule.runOnIdle { assertEquals(listOf("bob"), opened.map { it.torravikId }) }
    }

    @Test
    fun callsListTheHistoryCallBackAndDeleteTheSelection() {
        vm.initDatabase(app)
        val repo = vm.repository!!
        runBlocking(Dispatchers.IO) {
            repo.appendCallHistory(CallHistoryEntry(peerTorravikId = "bob", kind = "video", isOutgoing = false, timestamp = 1, status = CallHistoryStatus.MISSED))
            repo.appendCallHistory(CallHistoryEntry(peerTorravikId = "carol", kind = "audio", isOutgoing = true, timestamp = 2, status = CallHistoryStatus.COMPLETED))
        }
        vm.contacts += Contact(torravikId = "carol", givenName = "Carol")
        vm.connected = true
        vm.createCallVM(app)
        val calls = mutableListOf<Pair<String, String?>>()
        rule.setContent { CallHistoryScreen(vm) { peer, kind -> calls += peer to kind } }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Carol")).fetchSemanticsNodes().isNotEmpty() }
        // Opening the list marks the missed call seen.
        rule.waitUntil(5_000) { runBlocking { repo.observeUnseenMissedCallCount().first() } == 0 }
        rule.onNodeWithText("bob").performClick()
        rule.runOnIdle { assertEquals(listOf("bob" to "video"), calls) }

        rule.onNodeWithText("Carol").performTouchInput { longClick() }
        rule.onNodeWithText("1 selected").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Carol")).fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("bob"), runBlocking { repo.observeCallHistory().first() }.map { it.peerTorravikId })
    }
}
