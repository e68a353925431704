/*
 * Ends a cancelled file transfer by finding the chat card behind the id, dropping its progress and
 * in-flight entries, and setting the card to Expired or Idle. An expired transfer also runs
 * FileExpiredUpdate on the IO dispatcher.
 */
package org.torravik

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.torravik.ui.chats.ChatItem
import org.torravik.ui.chats.FileState

suspend fun TorravikAppViewModel.handleFileCancel(fileId: String, reason: String) {
    log("transfer cancelled: $fileId ($reason)")
    val pipeIdx = fileId.indexOf('|')
    // A pipe after the first character splits the id, so "p|f1" gives peer "p" and real id "f1".
    // Without a pipe, both parts use the whole id.
    val realFid = if (pipeIdx > 0) fileId.substring(pipeIdx + 1) else fileId
    val peer = if (pipeIdx > 0) fileId.substring(0, pipeIdx) else null
    diagnosticLogCompletions.remove(peer ?: fileId)?.complete(false)
    // The card id comes from the real-id map first, then from the first non-idle card named after
    // the peer, and otherwise is the raw id.
    val cardId = realToCardFileId[realFid]
        ?: (if (peer != null) {
            chatItems.find { it is ChatItem.FileNotif && it.name == peer && it.state != FileState.Idle }
                ?.let { (it as ChatItem.FileNotif).fileId }
        } else null)
        ?: fileId
    progress.remove(cardId)
    val expired = reason == "expired"
    if (expired) {
        // Clean up the expired transfer off the main thread
        viewModelScope.launch(Dispatchers.IO) {
            FileExpiredUpdate(this@handleFileCancel, realFid).execute()
        }
    }
    synchronized(downloadingFiles) { downloadingFiles.remove(cardId) }
    synchronized(uploadingFiles) { uploadingFiles.remove(cardId) }
    // Keep the card on screen, marking it expired or idle.
    val newList = chatItems.toMutableList()
    for (i in newList.indices) {
        val item = newList[i]
        if (item is ChatItem.FileNotif && (item.fileId == cardId || item.fileId == realFid)) {
            // Idle cards are left untouched unless the transfer expired.
            if (expired || item.state != FileState.Idle) {
                newList[i] = item.copy(state = if (expired) FileState.Expired else FileState.Idle)
            }
        }
    }
    chatItems.clear(); chatItems.addAll(newList)
}
