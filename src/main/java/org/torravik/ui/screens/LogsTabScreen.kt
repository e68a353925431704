/*
 * Shows a two-tab viewer over the view model's activity and debug log lists, keeps it scrolled to
 * the newest line, and adds a bottom bar that toggles debug mode, shares an exported log file,
 * uploads logs, or clears both lists. Only the selected tab and scroll position are local. Debug
 * mode, the sending flag, connection state and the upload result all live on the view model and
 * drive button labels, enablement, the spinner and a result dialog. An upload raises the sending
 * flag, prepares and sends the file, lowers the flag, then stores a message that keeps the dialog
 * open until it is dismissed.
 */
package org.torravik.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.torravik.TorravikAppViewModel
import org.torravik.prepareLogExport
import org.torravik.prepareLogExportForUpload
import org.torravik.sendDiagnosticLog
import org.torravik.ui.IosColors
import org.torravik.ui.components.IosButton
import org.torravik.ui.components.IosButtonStyle
import org.torravik.ui.components.IosSegmentedControl
import org.torravik.ui.components.iosGray6
import org.torravik.ui.components.iosScrollIndicator
import org.torravik.ui.icons.TorravikIcons
import org.torravik.ui.iosScrollPadding

@Composable
fun LogsTabScreen(vm: TorravikAppViewModel) {
    var selectedTab by remember { mutableIntStateOf(0) } // 0 = Activity, 1 = Debug
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val tabs = listOf("Activity", "Debug")
    // The same index also chooses the empty-state text and the row colour below, so adding a third
    // tab means updating each of those branches too.
    val lines = if (selectedTab == 0) vm.logLines else vm.debugLogLines
    val listState = rememberLazyListState()

    Column(modifier = Modifier.fillMaxSize().padding(iosScrollPadding())) {
        IosSegmentedControl(
            items = tabs,
            selected = selectedTab,
            onSelect = { selectedTab = it },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )

        // Keyed on both the tab and the list size, so it reruns when the user switches tabs or a
        // line is added or removed. For example, 40 lines scroll to index 39. The non-empty guard
        // avoids asking for index -1.
        LaunchedEffect(selectedTab, lines.size) {
            if (lines.isNotEmpty()) listState.animateScrollToItem(lines.size - 1)
        }

        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.weight(1f).fillMaxWidth().iosScrollIndicator(listState)
        ) {
            // The placeholder is emitted alongside items(0), which adds no rows, so an empty list
            // shows only this message.
            if (lines.isEmpty()) {
                item {
                    Text(
                        if (selectedTab == 0) "No activity logs yet..." else "Debug logs will appear here when debug mode is ON.",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
            // Rows are addressed by position with no stable keys, and debug lines are tinted
            // orange to set them apart from activity lines.
            items(lines.size) { i ->
                Text(
                    lines[i],
                    modifier = Modifier.fillMaxWidth().padding(4.dp),
                    color = if (selectedTab == 1) IosColors.orange else MaterialTheme.colorScheme.onBackground,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(iosGray6).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label and colour read the same flag that the click inverts, so the button always
            // reflects the current debug mode.
            IosButton(
                title = if (vm.debugMode) "Debug On" else "Debug Off",
                onClick = { vm.debugMode = !vm.debugMode },
                style = IosButtonStyle.Bordered,
                color = if (vm.debugMode) IosColors.green else IosColors.gray,
                icon = TorravikIcons.BugReportOutlined,
                compact = true,
                modifier = Modifier.widthIn(max = 84.dp)
            )

            // This weighted spacer takes the free width and pushes the export, upload and clear
            // buttons to the trailing edge.
            Spacer(modifier = Modifier.weight(1f))

            // Export button
            IosButton(title = "Export", style = IosButtonStyle.Bordered, icon = TorravikIcons.IosShare, compact = true, onClick = {
                val uri = vm.prepareLogExport(ctx)
                if (uri != null) {
                    // When prepareLogExport returns null, nothing is shown. Otherwise the file URI
                    // goes out as a stream extra, and the read-permission flag lets the chosen app
                    // open it.
                    val share = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // Wrapping the intent in a chooser asks the user to pick a target app every
                    // time instead of relying on a default.
                    ctx.startActivity(Intent.createChooser(share, "Export logs"))
                }
            })

            // Send to server
            IosButton(
                title = "Send to Server",
                icon = TorravikIcons.CloudUploadOutlined,
                onClick = {
                    scope.launch {
                        // Setting this first disables the button and shows the spinner while the
                        // work runs, which blocks repeated taps.
                        vm.isSendingLogsToServer = true
                        val uri = vm.prepareLogExportForUpload(ctx)
                        // The && short-circuits, so sendDiagnosticLog runs only with a non-null
                        // URI, and a failed preparation counts as a failed send.
                        val ok = uri != null && vm.sendDiagnosticLog(uri)
                        vm.isSendingLogsToServer = false
                        // Assigning a non-null message here is what opens the dialog at the end of
                        // the screen.
                        vm.sendLogsResult = if (ok) "Logs sent to the server successfully." else "Failed to send logs to the server. Check your connection and try again."
                    }
                },
                style = IosButtonStyle.Bordered,
                enabled = !vm.isSendingLogsToServer && vm.connected,
                compact = true,
                modifier = Modifier.widthIn(max = 90.dp).testTag("logs.sendToServer"),
                trailing = if (vm.isSendingLogsToServer) {
                    { CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) }
                } else null,
            )

            // Clear logs
            IosButton(
                title = "Clear Logs",
                onClick = { vm.logLines.clear(); vm.debugLogLines.clear() },
                style = IosButtonStyle.Bordered,
                color = IosColors.red,
                compact = true
            )
        }
    }

    // The dialog sits outside the column and appears whenever a result message exists. Both the OK
    // button and dismissing the dialog reset the message to null, which closes it.
    vm.sendLogsResult?.let { result ->
        AlertDialog(
            onDismissRequest = { vm.sendLogsResult = null },
            confirmButton = { TextButton(onClick = { vm.sendLogsResult = null }) { Text("OK") } },
            title = { Text("Logs") },
            text = { Text(result) }
        )
    }
}
