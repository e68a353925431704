/*
 * Renders one call history row of a lazy list by index and wires the row's gestures to small
 * action objects. The selected-id list and the selecting flag are shared with those actions, which
 * change them. Reading both here makes the row recompose when a selection changes.
 */
package org.torravik.ui.screens

import java.util.UUID

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.torravik.TorravikAppViewModel
import org.torravik.data.model.CallHistoryEntry

class ItemContent(
    private val items: List<CallHistoryEntry>,
    private val vm: TorravikAppViewModel,
    private val canCallBack: Boolean,
    private val selectedIds: SnapshotStateList<UUID>,
    private val onCallBack: (String, String) -> Unit,
    private val isSelectingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        val name = displayName(vm, entry)
        val selecting = isSelectingState.value
        val selected = entry.id in selectedIds
        // Remembered so recompositions reuse the same action instances until the entry or callback
        // changes.
        val callBack = remember(onCallBack, entry) { CallBackAction(onCallBack, entry) }
        val select = remember(entry) { SelectEntryAction(selectedIds, entry, isSelectingState) }
        val toggle = remember(entry) { ToggleEntrySelection(selectedIds, entry, isSelectingState) }
        CallHistoryRow(
            entry = entry,
            displayName = name,
            enabled = canCallBack && !isSelectingState.value,
            isSelecting = selecting,
            isSelected = selected,
            onClick = callBack,
            onLongPress = select,
            onTap = toggle,
        )
    }
}
