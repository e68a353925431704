/*
 * Builds a text-item click handler that toggles the message's id in the shared selection, but only
 * during selection mode.
 */
package org.torravik.ui.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID

// Text item toggle handler
internal fun ToggleTextSelectionAction(
    selectedIds: SnapshotStateList<UUID>,
    item: ChatItem,
    isSelectingState: MutableState<Boolean>,
): () -> Unit = {
    if (isSelectingState.value) {
        // A false result from remove means the id was absent, so it gets added.
        if (!selectedIds.remove((item as ChatItem.Text).id)) {
            selectedIds.add(item.id)
        }
    }
}
