/*
 * Shows the user's call history as a list that stays in sync with the repository's call-history
 * flow, and lets the user call a peer back, delete chosen entries or clear the whole history.
 * `produceState` collects `observeCallHistory()` into `entries`. Opening the screen (or a change
 * of repository) runs `markAllCallHistorySeen` on the IO dispatcher. A long press enters a
 * selection mode that changes the top bar, shows a Delete bar at the bottom and switches row taps
 * from calling to toggling the row's `UUID`. Each row is drawn by `CallHistoryRow`, and
 * `formatDuration` supplies the duration label for completed calls.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torravik.sdk.CallViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.torravik.TorravikAppViewModel
import org.torravik.data.model.CallHistoryEntry
import org.torravik.data.model.CallHistoryStatus
import org.torravik.ui.IosColors
import org.torravik.ui.LocalBottomBarInset
import org.torravik.ui.TrackScroll
import org.torravik.ui.iosBarsSource
import org.torravik.ui.iosTopBarColors
import org.torravik.ui.rememberIosBars
import org.torravik.ui.topBarModifier
import org.torravik.ui.components.IosActionSheet
import org.torravik.ui.components.IosSheetAction
import org.torravik.ui.components.iosScrollIndicator
import org.torravik.ui.components.iosSeparator
import org.torravik.ui.icons.TorravikIcons

/**
 * Uses the display name of the first contact whose `torravikId` matches the entry's peer, so
 * duplicate contacts resolve to the earliest one; with no match the raw peer id is shown instead.
 */
internal fun displayName(vm: TorravikAppViewModel, entry: CallHistoryEntry): String =
    vm.contacts.firstOrNull { it.torravikId == entry.peerTorravikId }?.displayName
        ?: entry.peerTorravikId

@Composable
fun CallHistoryScreen(
    vm: TorravikAppViewModel,
    onCallBack: (String, String?) -> Unit,
) {
    val repository = vm.repository
    // Keyed on `repository`, so collection restarts when the view model exposes a different
    // repository instance; while the repository is null nothing is collected and the list stays
    // empty.
    val entries by produceState(emptyList<CallHistoryEntry>(), repository) {
        vm.repository?.observeCallHistory()?.collect { value = it }
    }

    val scope = rememberCoroutineScope()
    var showClearDialog by remember { mutableStateOf(false) }

    // Selection mode: picked entries can be deleted from the bottom bar.
    var isSelecting by remember { mutableStateOf(false) }
    // A snapshot state list, so adding or removing an id recomposes the "N selected" title, the
    // Delete bar's tint and each row's check mark.
    var selected = remember { mutableStateListOf<UUID>() }
    // Leaving selection mode must also empty the list, otherwise stale ids would show as already
    // checked the next time a long press starts selection.
    fun exitSelection() {
        isSelecting = false
        selected.clear()
    }

    // Runs again whenever `repository` changes, and runs off the main thread because the work is
    // handed to the IO dispatcher.
    LaunchedEffect(repository) {
        withContext(Dispatchers.IO) { markAllCallHistorySeen(vm) }
    }

    if (showClearDialog) {
        // The sheet stays composed while `showClearDialog` is true; "Clear All" only starts
        // `clearCallHistory` on IO, and the flag goes back to false only through `onDismiss`.
        IosActionSheet(
            message = "Clear all call history? This cannot be undone.",
            actions = listOf(
                IosSheetAction("Clear All", onClick = {
                    scope.launch(Dispatchers.IO) { clearCallHistory(vm) }
                }),
            ),
            onDismiss = { showClearDialog = false },
        )
    }

    val bars = rememberIosBars()
    val listState = rememberLazyListState()
    TrackScroll(listState, bars)

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(if (isSelecting) "${selected.size} selected" else "Calls", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
                modifier = bars.topBarModifier(),
                navigationIcon = {
                    if (isSelecting) {
                        TextButton(onClick = { exitSelection() }) { Text("Done") }
                    }
                },
                actions = {
                    if (!isSelecting && entries.isNotEmpty()) {
                        // The clear menu appears only when there is history to clear and selection
                        // mode is off.
                        IconButton(onClick = { showClearDialog = true }) { Text("···", fontSize = 17.sp) }
                    }
                },
                colors = iosTopBarColors(),
            )
        },
        bottomBar = {
            if (isSelecting) {
                // The bottom Delete bar exists only in selection mode and is padded by the shared
                // bottom-bar inset so it sits above that bar.
                Column(
                    modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)
                        .padding(bottom = LocalBottomBarInset.current),
                    verticalArrangement = Arrangement.Top,
                ) {
                    HorizontalDivider(thickness = 0.5.dp, color = iosSeparator)
                    val hasSelection = selected.isNotEmpty()
                    // With nothing selected, the Delete action is gray and its click is disabled.
                    val tint = if (hasSelection) IosColors.red else IosColors.gray
                    Row(
                        modifier = Modifier.align(Alignment.End)
                            .clickable(enabled = hasSelection) {
                                // The ids are copied before `exitSelection()` clears `selected`; a
                                // coroutine reading the live list afterwards could find it already
                                // empty and delete nothing.
                                val ids = selected.toList()
                                exitSelection()
                                scope.launch(Dispatchers.IO) { deleteCallHistoryEntries(ids, vm) }
                            }
                            .padding(horizontal = 24.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(TorravikIcons.DeleteOutlined, null, Modifier.size(20.dp), tint)
                        Spacer(Modifier.width(6.dp))
                        Text("Delete", color = tint, fontSize = 17.sp)
                    }
                }
            }
        },
    ) { padding ->
        if (entries.isEmpty()) {
            // Empty state, placed 40 dp below the top bar's padding.
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = padding.calculateTopPadding() + 40.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(TorravikIcons.PhoneOutlined, null, Modifier.size(34.dp), IosColors.gray)
                Text("No calls yet", color = IosColors.gray, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        } else {
            // Calling back requires a connection and a call view model in the `Idle` state; a null
            // `callVM` makes the `is` check false, so rows are then disabled for calling.
            val canCall = vm.connected && vm.callVM?.state is CallViewModel.CallState.Idle
            // The bottom content padding takes the larger of the scaffold's bottom padding and the
            // shared inset, so the last row clears whichever bar is taller.
            LazyColumn(
                modifier = Modifier.fillMaxSize().iosBarsSource(bars).iosScrollIndicator(listState, padding.calculateTopPadding(), LocalBottomBarInset.current),
                state = listState,
                contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = maxOf(padding.calculateBottomPadding(), LocalBottomBarInset.current)),
            ) {
                // Keying items by entry id keeps each row's identity when the flow emits a
                // reordered or shortened list.
                items(entries, key = { it.id }) { entry ->
                    CallHistoryRow(
                        entry = entry,
                        displayName = displayName(vm, entry),
                        enabled = canCall,
                        isSelecting = isSelecting,
                        isSelected = selected.contains(entry.id),
                        onClick = { onCallBack(entry.peerTorravikId, entry.kind) },
                        onLongPress = {
                            if (!isSelecting) {
                                // A long press outside selection mode starts selection with the
                                // pressed row already checked; once selecting, further long
                                // presses are ignored.
                                isSelecting = true
                                selected.add(entry.id)
                            }
                        },
                        onTap = {
                            if (selected.contains(entry.id)) selected.remove(entry.id) else selected.add(entry.id)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one history entry as a row. The leading icon, its color and the status text come from the
 * entry's status. The row ends with a call-kind icon and the call time. In selection mode a check
 * mark is drawn first and plain clicks go to `onTap` instead of `onClick`.
 */
@Composable
internal fun CallHistoryRow(
    entry: CallHistoryEntry,
    displayName: String,
    enabled: Boolean,
    isSelecting: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onTap: () -> Unit,
) {
    val (icon, statusColor) = when (entry.status) {
        // Only completed calls use direction: blue outgoing or green incoming. Missed, unanswered
        // and declined calls are red, and cancelled calls show a blue outgoing icon.
        CallHistoryStatus.COMPLETED -> if (entry.isOutgoing) TorravikIcons.PhoneOutgoing to IosColors.blue else TorravikIcons.PhoneIncoming to IosColors.green
        CallHistoryStatus.MISSED -> TorravikIcons.PhoneIncoming to IosColors.red
        CallHistoryStatus.NO_ANSWER -> TorravikIcons.PhoneOutgoing to IosColors.red
        CallHistoryStatus.DECLINED -> TorravikIcons.CallEnd to IosColors.red
        CallHistoryStatus.CANCELLED -> TorravikIcons.PhoneOutgoing to IosColors.blue
    }
    val statusLabel = when (entry.status) {
        // Only completed calls show a duration; for example a `duration` of 125000 ms is shown as
        // "2:05".
        CallHistoryStatus.COMPLETED -> formatDuration(entry.duration)
        CallHistoryStatus.MISSED -> "Missed"
        CallHistoryStatus.NO_ANSWER -> "No answer"
        CallHistoryStatus.DECLINED -> "Declined"
        CallHistoryStatus.CANCELLED -> "Cancelled"
    }
    // The formatter is created once per row and shows only hours and minutes, with no date.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                enabled = enabled || isSelecting,
                onLongClick = onLongPress,
                onClick = { if (isSelecting) onTap() else onClick() },
            )
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isSelecting) {
            val check = if (isSelected) TorravikIcons.CheckCircle else TorravikIcons.RadioButtonUncheckedOutlined
            val tint = if (isSelected) IosColors.blue else IosColors.gray
            Icon(check, null, Modifier.size(22.dp), tint)
            Spacer(Modifier.width(12.dp))
        }
        Box(modifier = Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(18.dp), statusColor)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(displayName, fontSize = 17.sp)
            Text(statusLabel, color = IosColors.gray, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Any kind other than "video", including null, shows the phone icon.
            Icon(if (entry.kind == "video") TorravikIcons.Videocam else TorravikIcons.Phone, null, Modifier.size(14.dp), IosColors.gray)
            Text(fmt.format(entry.timestamp), color = IosColors.gray, fontSize = 12.sp, textAlign = TextAlign.End)
        }
    }
    // The inset lines the divider up with the name text: 20 dp padding + 24 dp icon box + 12 dp
    // spacer = 56 dp, and selection adds the 22 dp check plus a 12 dp spacer to give 90 dp.
    HorizontalDivider(modifier = Modifier.padding(start = if (isSelecting) 90.dp else 56.dp), thickness = 0.5.dp, color = iosSeparator)
}

/**
 * Integer division truncates partial seconds, and minutes are never rolled into hours: 59999 ms
 * gives "0:59" and 3725000 ms gives "62:05".
 */
private fun formatDuration(millis: Long): String {
    val seconds = millis / 1000L
    val minutes = seconds / 60L
    val remainder = seconds % 60L
    return "%d:%02d".format(Locale.getDefault(), minutes, remainder)
}
