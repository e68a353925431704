/*
 * Renders the Chats tab over two seeded chats, one titled Carol, then types a query that matches
 * neither and checks that the empty-result text quotes it.
 */
package org.torravik.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.torravik.TorravikAppViewModel
import org.torravik.data.model.Chat

/** The Chats tab over the view model's state. */
@RunWith(AndroidJUnit4::class)
class TabScreensTest {
    @get:Rule val rule = createComposeRule()
    private val vm = TorravikAppViewModel()

    @Test
    fun chatsListsAndFiltersChats() {
        vm.chats += listOf(Chat(peerTorravikId = "bob"), Chat(peerTorravikId = "carol", title = "Carol"))
        rule.setContent { ChatsTabScreen(vm, onNewChat = {}, onChatClick = {}) }
        rule.onNodeWithText("Torravik").assertExists()
        rule.onNodeWithText("Carol").assertExists()
        // hasSetTextAction must match a single node, so a second editable field on this screen
        // would fail the test.
        rule.onNode(hasSetTextAction()).performTextInput("zed")
        rule.onNodeWithText("No chats matching \"zed\"").assertExists()
    }
}
