/*
 * Applies a completed download to the view model: the chat card mapped to the real file ID is
 * marked Done with its local path, then both ID mappings, the in-flight and progress entries are
 * cleared and the file is recorded as downloaded.
 */
package org.torravik

import org.torravik.ui.chats.ChatItem
import org.torravik.ui.chats.FileState

internal class FileReceivedUpdate(
    private val viewModel: TorravikAppViewModel,
    private val fileId: String,
    private val localPath: String,
    private val filename: String
) {
    fun execute() {
        val cardFid = viewModel.realToCardFileId[fileId]
        // With no card mapping, no state is changed and only the save is logged.
        if (cardFid != null) {
            val pos = viewModel.chatItems.indexOfFirst { it is ChatItem.FileNotif && it.fileId == cardFid }
            if (pos >= 0) {
                val old = viewModel.chatItems[pos] as ChatItem.FileNotif
                viewModel.chatItems[pos] = old.copy(state = FileState.Done, path = localPath)
            }
            viewModel.cardFileIdToReal.remove(cardFid)
            viewModel.realToCardFileId.remove(fileId)
            synchronized(viewModel.downloadingFiles) { viewModel.downloadingFiles.remove(cardFid); viewModel.downloadingFiles.remove(fileId) }
            viewModel.progress.remove(cardFid)
            viewModel.downloadedFiles.add(fileId)
        }
        viewModel.log("saved: $filename → $localPath")
    }
}
