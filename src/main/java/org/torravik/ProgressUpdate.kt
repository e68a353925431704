/*
 * Applies one transfer progress report to the view model. Uploads waited on as diagnostic logs
 * only complete their waiter. Any other report is matched to a chat card, by ID mapping or by
 * name, and either refreshes that card's progress entry or, once complete, clears it and persists
 * DONE for the real ID on the IO dispatcher.
 */
package org.torravik

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.torravik.ui.chats.ChatItem
import org.torravik.ui.chats.FileProgressData
import org.torravik.ui.chats.FileState

internal class ProgressUpdate(
    private val direction: String,
    private val done: Long,
    private val total: Long,
    private val fileId: String,
    private val viewModel: TorravikAppViewModel
) {
    fun execute() {
        Log.d("TorravikDemo", "[onProgress] fileId=$direction done=$done total=$total pipeIdx=${fileId.indexOf('|')}")
        // fileId may be "displayName|realId" — extract the part after the pipe.
        val pipeIdx = fileId.indexOf('|')
        // Example: "a.pdf|42" gives realId "42" and displayName "a.pdf"; with no pipe, or a pipe
        // at index 0, the whole string is used and displayName is null.
        val realId = if (pipeIdx > 0) fileId.substring(pipeIdx + 1) else fileId
        val displayName = if (pipeIdx > 0) fileId.substring(0, pipeIdx) else null
        // The fraction is clamped to 0..1, so done 50 of total 200 gives 0.25; a total of zero or
        // less shows as 100% but never counts as complete.
        val pct = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 1f
        val isComplete = total > 0 && done >= total
        // Diagnostic log upload: signal suspend waiter when done, skip all card/progress logic.
        if (direction == "upload") {
            val diagName = displayName ?: fileId
            val diagWaiter = viewModel.diagnosticLogCompletions[diagName]
            // Only names registered as diagnostic waiters take this path, and reports before
            // completion are dropped by the return.
            if (diagWaiter != null) {
                if (isComplete) {
                    viewModel.diagnosticLogCompletions.remove(diagName)
                    diagWaiter.complete(true)
                }
                return
            }
        }
        // Look up the card's file ID for the real transfer ID.
        var cardFileId: String? = null
        if (direction == "upload") {
            cardFileId = viewModel.realToCardFileId[realId]
            if (cardFileId == null) {
                // Fallback: look up the uploading card by name.
                val fileName = displayName ?: fileId
                // Takes the first card with this name that is still Uploading, so two uploads with
                // the same name resolve to the earlier card.
                cardFileId = viewModel.chatItems.firstOrNull { it is ChatItem.FileNotif && it.name == fileName && it.state == FileState.Uploading }?.let { (it as ChatItem.FileNotif).fileId }
            }
            // Caches the match in both directions, so later reports for this upload hit the map
            // lookup instead of the name scan.
            if (cardFileId != null) { viewModel.cardFileIdToReal[cardFileId] = realId; viewModel.realToCardFileId[realId] = cardFileId }
        }
        // Only downloads get here, because the upload branch is the only one that sets cardFileId;
        // download matches are not cached.
        if (cardFileId == null && direction == "download") {
            // Fallback: look up the downloading card by name.
            cardFileId = viewModel.realToCardFileId[realId]
            if (cardFileId == null) {
                val fileName = displayName ?: fileId
                cardFileId = viewModel.chatItems.firstOrNull { it is ChatItem.FileNotif && it.name == fileName && it.state == FileState.Downloading }?.let { (it as ChatItem.FileNotif).fileId }
            }
        }
        if (cardFileId != null) {
            if (!isComplete) {
                val fileName = viewModel.chatItems.firstOrNull { it is ChatItem.FileNotif && it.fileId == cardFileId }?.let { (it as ChatItem.FileNotif).name } ?: "unknown"
                // The card's size is used if found, otherwise the reported total.
                val fileSize = (viewModel.chatItems.firstOrNull { it is ChatItem.FileNotif && it.fileId == cardFileId } as? ChatItem.FileNotif)?.size ?: total
                val speed = viewModel.computeSpeed(cardFileId, done)
                viewModel.progress[cardFileId] = FileProgressData(cardFileId, fileName, fileSize, direction, pct, done, total, speed)
            } else {
                viewModel.progress.remove(cardFileId)
                viewModel.log("✓ ${if (direction == "upload") "upload" else "download"} complete")
                // Mark the transfer as done
                if (direction == "upload") {
                    synchronized(viewModel.uploadingFiles) { viewModel.uploadingFiles.remove(cardFileId) }
                    val idx = viewModel.chatItems.indexOfFirst { it is ChatItem.FileNotif && it.fileId == cardFileId && it.state == FileState.Uploading }
                    // Only a card still in Uploading is flipped to Done; download cards are not
                    // changed here.
                    if (idx >= 0) { val old = viewModel.chatItems[idx] as ChatItem.FileNotif; viewModel.chatItems[idx] = old.copy(state = FileState.Done) }
                    // Also persist the DONE state to the database
                    viewModel.viewModelScope.launch(Dispatchers.IO) {
                        viewModel.repository?.updateFileState(realId, "DONE")
                    }
                } else {
                    synchronized(viewModel.downloadingFiles) { viewModel.downloadingFiles.remove(cardFileId) }
                    // Persist DONE state
                    viewModel.viewModelScope.launch(Dispatchers.IO) {
                        viewModel.repository?.updateFileState(realId, "DONE")
                    }
                }
            }
        }
    }
}
