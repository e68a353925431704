/*
 * Enters selection mode, setting the selecting flag and adding this entry's id.
 */
package org.torravik.ui.screens

import java.util.UUID

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.torravik.data.model.CallHistoryEntry

internal class SelectEntryAction(
    private val selectedIds: SnapshotStateList<UUID>,
    private val entry: CallHistoryEntry,
    private val isSelectingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Ignored once selecting is already true, so a repeat call leaves the list unchanged.
        if (!isSelectingState.value) {
            isSelectingState.value = true
            selectedIds.add(entry.id)
        }
    }
}
