package org.torravik.ui.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID

// Toggles selection of all the given ids while in selection mode:
// deselects all if they're all already selected, otherwise selects the
// missing ones. Outside selection mode it does nothing.
internal fun ToggleSelectAllAction(
    selectedIds: SnapshotStateList<UUID>,
    ids: List<UUID>,
    isSelectingState: MutableState<Boolean>,
): () -> Unit = {
    if (isSelectingState.value) {
        // An empty ids list counts as all selected, so the removeAll below then changes nothing.
        if (selectedIds.containsAll(ids)) {
            selectedIds.removeAll(ids)
        } else {
            // Only ids not yet selected are added, so an id never appears twice.
            selectedIds.addAll(ids - selectedIds.toSet())
        }
    }
}
