/*
 * Renders one chat-list row for a given index, choosing a forwarded-batch card for a run of
 * forwarded messages or a single text or file bubble. Every branch shares the constructor's
 * `selectedIds` list and `isSelecting` flag. Each toggle callback mutates the list first and then
 * recomputes the flag from whether any id remains, so selection mode ends as soon as the last id
 * is cleared. Each row builds its own menu from the same icons, forward callback and `editing`
 * state. Callbacks are wrapped in `remember` keyed on the row's data, so recomposition reuses them
 * until that data changes.
 */
package org.torravik.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.UUID

/** The per-item `items` body of the chat list. */
internal class ChatItemsContent(
    private val items: List<ChatListEntry>,
    private val selectedIds: SnapshotStateList<UUID>,
    private val progress: Map<String, FileProgressData>,
    private val onDownloadFile: (String) -> Unit,
    private val onCancelFile: (String) -> Unit,
    private val onOpenFile: (String) -> Unit,
    private val selfId: String,
    private val isSelecting: MutableState<Boolean>,
    private val selectIcon: ImageVector,
    private val forwardIcon: ImageVector?,
    private val editIcon: ImageVector,
    private val onForwardMessages: ((List<ChatItem>) -> Unit)?,
    private val editing: MutableState<ChatItem?>,
    private val onReact: (String, String) -> Unit,
    private val reactionPickerFor: MutableState<String?>,
) {
    /** The chat row for entry [i]: a forwarded-batch card or a single message bubble. */
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun LazyItemScope.invoke(i: Int) {
        // `i` must be a valid index into `items`; the list lookup throws otherwise.
        when (val row = items[i]) {
            is ChatListEntry.ForwardBatch -> {
                // These ids serve as the `remember` key for the toggle below and as the set
                // checked for run-wide selection.
                val runIds = row.items.map { it.id }
                // This is true only when every id of the run is selected; with two of three
                // selected it is false.
                val runSelected = runIds.all { it in selectedIds }
                val forwardRun = messageMenu(
                    selectIcon,
                    forwardIcon,
                    editIcon,
                    selectedIds,
                    isSelecting,
                    onForwardMessages,
                    editing,
                    row.items,
                    runIds,
                )
                // Selects the whole run, or clears it when it is already fully selected.
                val onToggleRun = remember(runIds) {
                    {
                        // For example, with run [a, b, c] and selection {a}, only b and c are
                        // added, so no id appears twice. With selection {a, b, c, x}, a, b and c
                        // are removed, x remains, and selection mode stays on.
                        if (selectedIds.containsAll(runIds)) {
                            selectedIds.removeAll(runIds)
                        } else {
                            // Only ids not yet present are added, which keeps the list free of
                            // duplicates.
                            runIds.filterNot { it in selectedIds }.forEach { selectedIds.add(it) }
                        }
                        // This must run after the mutation so that the flag reflects the updated
                        // list.
                        isSelecting.value = selectedIds.isNotEmpty()
                    }
                }
                // Ownership and the sender label come from the first item alone, so `row.items`
                // must not be empty.
                ForwardedBatchCard(
                    items = row.items,
                    fromMe = isOwn(selfId, row.items.first().sender),
                    senderName = senderLabel(selfId, row.items.first().sender),
                    isSelecting = isSelecting.value,
                    runSelected = runSelected,
                    forwardMenu = forwardRun,
                    onToggleRun = onToggleRun,
                )
            }
            is ChatListEntry.Single ->
                when (val item = row.item) {
                    is ChatItem.Text -> {
                        // `canEdit` only decides whether the menu gets an `editTarget`; a message
                        // that cannot be edited passes null.
                        val canEdit = canEdit(selfId, item)
                        val singleItem = listOf(item)
                        val singleId = listOf(item.id)
                        val itemMenu = messageMenu(
                            selectIcon,
                            forwardIcon,
                            editIcon,
                            selectedIds,
                            isSelecting,
                            onForwardMessages,
                            editing,
                            singleItem,
                            singleId,
                            editTarget = if (canEdit) item else null,
                        )
                        // This value is nullable, and `onReactItem` is null whenever it is null.
                        val serverId = item.serverMessageId
                        // Reactions need the server-side id, so unsent messages get none.
                        val onReactItem = serverId?.let { id ->
                            remember(onReact, id) { { emoji: String -> onReact(id, emoji) } }
                        }
                        // Tapping stores this item's id as a string in `reactionPickerFor`, which
                        // any reader of that state can match against.
                        val onTap = remember(item) { { reactionPickerFor.value = item.id.toString() } }
                        val onToggleSelect = remember(item) {
                            {
                                // This toggles one id: it is removed if present and added
                                // otherwise.
                                if (item.id in selectedIds) selectedIds.remove(item.id) else selectedIds.add(item.id)
                                isSelecting.value = selectedIds.isNotEmpty()
                            }
                        }
                        // The arguments are positional, so their order must match the parameter
                        // order of `MessageBubble`.
                        MessageBubble(
                            item.uid,
                            senderLabel(selfId, item.sender),
                            item.body,
                            item.timeMs,
                            isOwn(selfId, item.sender),
                            item.forwardedFrom,
                            item.edited,
                            item.deliveryMark,
                            isSelecting.value,
                            item.id in selectedIds,
                            itemMenu,
                            item.reactions,
                            onReactItem,
                            onTap,
                            onToggleSelect,
                        )
                    }
                    is ChatItem.FileNotif ->
                        FileBubble(
                            item,
                            isOwn(selfId, item.sender),
                            senderLabel(selfId, item.sender),
                            progress[item.fileId],
                            remember(onDownloadFile, item) { { onDownloadFile(item.fileId) } },
                            remember(onCancelFile, item) { { onCancelFile(item.fileId) } },
                            remember(item, onOpenFile) { OpenFileAction(item, onOpenFile) },
                            isSelecting.value,
                            item.id in selectedIds,
                            messageMenu(
                                selectIcon,
                                forwardIcon,
                                editIcon,
                                selectedIds,
                                isSelecting,
                                onForwardMessages,
                                editing,
                                listOf(item),
                                listOf(item.id),
                            ),
                            remember(item) {
                                {
                                    // This is the same single-id toggle as the text bubble's,
                                    // followed by the same recomputation of the selection flag.
                                    if (item.id in selectedIds) selectedIds.remove(item.id) else selectedIds.add(item.id)
                                    isSelecting.value = selectedIds.isNotEmpty()
                                }
                            },
                        )
                }
        }
    }
}
