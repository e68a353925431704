/*
 * Toggles this entry's id in the selected list, only while selection mode is active.
 */
package org.torravik.ui.screens

import java.util.UUID

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.torravik.data.model.CallHistoryEntry

internal class ToggleEntrySelection(
    private val selectedIds: SnapshotStateList<UUID>,
    private val entry: CallHistoryEntry,
    private val isSelectingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isSelectingState.value) {
            // A false remove means the id was absent, so it is added.
            if (!selectedIds.remove(entry.id)) selectedIds.add(entry.id)
        }
    }
}
