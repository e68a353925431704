/*
 * Composes the message rows through ChatItemsContent inside a bare LazyColumn, with the selection
 * list and the selection flag held by the test, so it can read what taps and menus change. The one
 * test checks an old row's menu and ending selection by tapping the only selected row.
 */
package org.torravik.ui.chats

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.torravik.ui.icons.TorravikIcons
import java.util.UUID

/** The message rows, standing without the conversation screen. */
@RunWith(AndroidJUnit4::class)
class ChatPiecesTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun anOldRowOffersNoEditAndATapOnTheOnlySelectedRowEndsTheSelection() {
        // A timestamp of 0 puts the message far outside the edit window; it already has a server
        // id.
        val old = ChatItem.Text(UUID.randomUUID(), "me", "old news", 0, serverMessageId = "m0")
        val selected = mutableStateListOf<UUID>()
        val selecting = mutableStateOf(false)
        val rows = groupForwards(listOf(old))
        rule.setContent {
            val icons = Triple(TorravikIcons.CheckCircle, TorravikIcons.Forward, TorravikIcons.Edit)
            // Remembered, so recomposition reuses the same content instead of rebuilding it.
            val content = remember {
                ChatItemsContent(rows, selected, emptyMap(), {}, {}, {}, "alice", selecting,
                    icons.first, icons.second, icons.third, null, mutableStateOf(null), { _, _ -> }, mutableStateOf(null))
            }
            LazyColumn { items(rows.size) { i -> with(content) { invoke(i) } } }
        }
        rule.onNodeWithText("old news").performTouchInput { longClick() }
        rule.onNodeWithText("Edit").assertDoesNotExist() // past the 24 hours
        rule.onNodeWithText("Select").performClick()
        // Select starts selection mode with this row as its only pick.
        rule.runOnIdle { assertTrue(selecting.value); assertEquals(listOf(old.id), selected.toList()) }
        // Tapping the only selected row unselects it, which also ends selection mode.
        rule.onNodeWithText("old news").performClick()
        rule.mainClock.advanceTimeBy(1_000) // past the wait for a second tap
        rule.runOnIdle { assertFalse(selecting.value); assertTrue(selected.isEmpty()) }
    }
}
