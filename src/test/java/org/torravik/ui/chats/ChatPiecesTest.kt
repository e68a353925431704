package org.torravik.ui.chats

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.torravik.TorravikAppViewModel
import org.torravik.data.model.Chat
import org.torravik.ui.icons.TorravikIcons
import java.util.UUID

/** The chat pieces that stand without the conversation screen: message rows and the sheets. */
@RunWith(AndroidJUnit4::class)
class ChatPiecesTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun messageRowsOfferEditReactSelectAndDownload() {
        val own = ChatItem.Text(UUID.randomUUID(), "me", "hello", System.currentTimeMillis(), serverMessageId = "m1")
        val old = ChatItem.Text(UUID.randomUUID(), "me", "old news", 0, serverMessageId = "m0")
        val file = ChatItem.FileNotif("f1", "report.pdf", 2048, "bob")
        val selected = mutableStateListOf<UUID>()
        val selecting = mutableStateOf(false)
        val editing = mutableStateOf<ChatItem?>(null)
        val reacted = mutableListOf<Pair<String, String>>()
        val downloads = mutableListOf<String>()
        val rows = groupForwards(listOf(old, own, file))
        rule.setContent {
            val icons = Triple(TorravikIcons.CheckCircle, TorravikIcons.Forward, TorravikIcons.Edit)
            val content = remember {
                ChatItemsContent(rows, selected, emptyMap(), { downloads += it }, {}, {}, "alice", selecting,
                    icons.first, icons.second, icons.third, null, editing, { id, e -> reacted += id to e }, mutableStateOf(null))
            }
            LazyColumn { items(rows.size) { i -> with(content) { invoke(i) } } }
        }
        rule.onNodeWithText("Download").performClick()
        rule.runOnIdle { assertEquals(listOf("f1"), downloads) }

        rule.onNodeWithText("old news").performTouchInput { longClick() }
        rule.onNodeWithText("Edit").assertDoesNotExist() // past the 24 hours
        rule.onNodeWithText("Select").performClick()
        rule.runOnIdle { assertTrue(selecting.value); assertEquals(listOf(old.id), selected.toList()) }
        rule.onNodeWithText("old news").performClick()
        rule.mainClock.advanceTimeBy(1_000) // past the wait for a second tap
        rule.runOnIdle { assertFalse(selecting.value); assertTrue(selected.isEmpty()) }

        rule.onNodeWithText("hello").performTouchInput { longClick() }
        rule.onNodeWithText("Edit").performClick()
        rule.runOnIdle { assertEquals(own, editing.value) }
        rule.onNodeWithText("hello").performTouchInput { longClick() }
        rule.onNodeWithTag("reactionRow.👍").performClick()
        rule.runOnIdle { assertEquals(listOf("m1" to "👍"), reacted) }
    }

    @Test
    fun editSheetSavesTheTrimmedText() {
        val saved = mutableListOf<String>()
        rule.setContent { EditMessageSheet("helo", onSave = { saved += it }, onDismiss = {}) }
        rule.onNodeWithText("Edit Message").assertExists()
        rule.onNodeWithTag("editMessage.text").performTextReplacement("  hello ")
        rule.onNodeWithText("Save").performClick()
        rule.runOnIdle { assertEquals(listOf("hello"), saved) }
    }

    @Test
    fun forwardSheetPicksAnotherChat() {
        val vm = TorravikAppViewModel()
        vm.chats += listOf(Chat(peerTorravikId = "bob"), Chat(peerTorravikId = "carol", title = "Carol"))
        val picked = mutableListOf<String>()
        rule.setContent { ForwardMessageSheet(vm, excludingPeerTorravikId = "carol", onPick = { picked += it }, onDismiss = {}) }
        rule.onNodeWithText("Forward Message").assertExists()
        rule.onNodeWithText("Carol").assertDoesNotExist()
        rule.onNodeWithText("bob").performClick()
        rule.runOnIdle { assertEquals(listOf("bob"), picked) }
    }
}
