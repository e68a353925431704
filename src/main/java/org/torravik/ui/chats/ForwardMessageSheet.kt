/*
 * Shows a page sheet where the user picks a destination for a forwarded message, either by typing
 * an ID or by tapping one of the view model's existing chats. On each recomposition, vm.chats is
 * copied, the chat whose peer equals excludingPeerTorravikId is dropped, and the rest are narrowed
 * by the search query. The chosen ID leaves only through onPick, and no code here dismisses the
 * sheet after a pick. The typed ID, the query and the search-field activity are remembered state,
 * so they survive recomposition but reset when the sheet leaves composition.
 */
package org.torravik.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.torravik.TorravikAppViewModel
import org.torravik.ui.IosColors
import org.torravik.ui.components.IosFormTextField
import org.torravik.ui.components.IosGroupedSection
import org.torravik.ui.components.IosPageSheet
import org.torravik.ui.components.IosSearchField
import org.torravik.ui.components.IosSheetHeader
import org.torravik.ui.components.iosSheetCell
import org.torravik.ui.components.torravikIdKeyboard

/**
 * With showManualId false, only the chat section can render, so if no chat passes the filters the
 * body is empty. title and chatsHeader only change displayed text.
 */
@Composable
fun ForwardMessageSheet(
    vm: TorravikAppViewModel,
    excludingPeerTorravikId: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    title: String = "Forward Message",
    showManualId: Boolean = true,
    chatsHeader: String = "Existing Chats",
) {
    var torravikId by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var searchActive by remember { mutableStateOf(false) }

    // toList() copies the chats before filtering. The exact ID match keeps the chat being
    // forwarded from out of the list of targets.
    val chats = vm.chats.toList().filter { it.peerTorravikId != excludingPeerTorravikId }
    // An empty query keeps every chat. Otherwise the query is a case-insensitive substring match
    // on resolvedTitle only, so "an" matches both "Anna" and "Dan", and peer IDs are not searched.
    val filteredChats = chats.filter { chat ->
        query.isEmpty() || chat.resolvedTitle.contains(query, ignoreCase = true)
    }
    // This repeats the exclusion from the chat list for typed IDs. Typing the excluded peer's own
    // ID leaves the button greyed and inert.
    val sendEnabled = torravikId.isNotEmpty() && torravikId != excludingPeerTorravikId

    IosPageSheet(
        onDismiss = onDismiss,
        header = {
            IosSheetHeader(title, onDismiss, "", false, {})
            IosSearchField(
                query = query,
                onQueryChange = { query = it },
                placeholder = "Search chats",
                isActive = searchActive,
                onActiveChange = { searchActive = it },
                modifier = Modifier.padding(bottom = 8.dp),
            )
        },
    ) {
        // Both sections scroll together in one column, so a long chat list cannot push the
        // manual-ID rows out of reach.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            if (showManualId) {
                IosGroupedSection(
                    header = "Forward to a Torravik ID",
                    background = iosSheetCell,
                    rows = listOf(
                        {
                            IosFormTextField(
                                value = torravikId,
                                onValueChange = { v ->
                                    // Torravik IDs keep only lowercase letters, digits and underscores
                                    torravikId = v.lowercase().filter { c -> c in 'a'..'z' || c in '0'..'9' || c == '_' }
                                },
                                placeholder = "Torravik ID",
                                modifier = Modifier.testTag("forwardMessage.torravikId.field"),
                                keyboardOptions = torravikIdKeyboard,
                            )
                        },
                        {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 44.dp)
                                    .testTag("forwardMessage.sendToId")
                                    .clickable(enabled = sendEnabled) {
                                        if (torravikId.isNotEmpty()) onPick(torravikId)
                                    }
                                    .padding(horizontal = 20.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    text = "Send to This ID",
                                    color = if (sendEnabled) IosColors.blue else IosColors.gray.copy(alpha = 0.6f),
                                    fontSize = 17.sp,
                                )
                            }
                        },
                    ),
                )
            }

            // The whole section, header included, is skipped when no chat survives filtering,
            // rather than showing an empty group.
            if (filteredChats.isNotEmpty()) {
                IosGroupedSection(
                    header = chatsHeader,
                    background = iosSheetCell,
                    rows = filteredChats.map { chat ->
                        {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 44.dp)
                                    .testTag("forwardMessage.chat.${chat.peerTorravikId}")
                                    .clickable {
                                        // A chat with an empty peer ID still appears and can be
                                        // tapped, but the tap does nothing.
                                        if (chat.peerTorravikId.isNotEmpty()) onPick(chat.peerTorravikId)
                                    }
                                    .padding(horizontal = 20.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    chat.resolvedTitle,
                                    fontSize = 17.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    },
                )
            }
        }
    }
}
