package org.torravik

import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.torravik.data.model.ChatMessage
import org.torravik.ui.chats.ChatItem
import org.torravik.ui.chats.FileState
import java.io.File
import java.util.UUID

/**
 * Transfert de fichiers :
 *  - [sendFile] / [downloadFile] : orchestration UI + appel client.
 *  - [cancelUpload] / [cancelDownload] : remettent le bloc `chatItems` dans `state = Idle`,
 *    puis appellent `cancelUpload/cancelDownload` côté client.
 */

fun TorravikAppViewModel.sendFile(uri: Uri, ctx: Context) {
    if (!connected) return
    val c = requireClient("sendFile") ?: return
    val path = copyToCache(uri, ctx) ?: return
    val fileName = File(path).name
    val size = File(path).length()

    log("uploading: $fileName ($size B)")
    // This id names only the local card; the "upload-" prefix plus a random UUID keeps it distinct
    // from every other card id.
    val fileId = "upload-${UUID.randomUUID()}"

    uploadingFiles.add(fileId)
    viewModelScope.launch(Dispatchers.Main) {
        // chatItems is only changed on Main, both here and in the failure and cancel paths.
        chatItems.add(ChatItem.FileNotif(fileId, fileName, size, "me", FileState.Uploading))
    }

    viewModelScope.launch(Dispatchers.IO) {
        try {
            c.sendFileAsync(target, path)
            synchronized(sentFileNames) { sentFileNames.add(fileName) }
        } catch (e: Exception) {
            log("✗ upload failed: ${e.message}")
            // En cas d'échec, la bulle provisoire est retirée de la conversation.
            synchronized(uploadingFiles) { uploadingFiles.remove(fileId) }
            viewModelScope.launch(Dispatchers.Main) {
                // Excluding Idle keeps a card that cancelUpload already reset from being removed
                // when the upload then fails.
                chatItems.indexOfFirst { it is ChatItem.FileNotif && it.fileId == fileId && it.state != FileState.Idle }
                    .takeIf { it >= 0 }
                    ?.let { chatItems.removeAt(it) }
            }
        }
    }
}

/**
 * A peer offered [fileId]: it is stored once as a file notice of the chat with [senderId] (under
 * [localId]), counted as unread and notified while that chat is not on screen, and shown as an
 * Idle card when that chat is open.
 */
internal suspend fun TorravikAppViewModel.applyFileAvailable(
    fileId: String,
    senderId: String,
    localId: UUID,
    filename: String,
    size: Long,
    ctx: Context,
) {
    val repo = repository ?: return
    if (repo.getMessageByFileId(fileId) != null) return
    val chat = repo.findOrCreateChat(senderId)
    val message = ChatMessage(
        id = localId, chatId = chat.id, kind = "FILE_NOTIF", senderTorravikId = senderId,
        isOutgoing = false, fileName = filename, fileSize = size, fileId = fileId,
    )
    repo.appendMessage(message, chat)
    if (!isOnScreen(chat.id)) {
        repo.incrementUnread(chat.id)
        notifyIfBackground(ctx, senderId, "file")
    }
    val updated = repo.getAllChats()
    viewModelScope.launch(Dispatchers.Main) {
        chats.clear(); chats.addAll(updated)
        if (target != senderId) return@launch
        // The card gets its own id, mapped both ways to the real one as reloadChatItemsFromRoom does.
        val cardId = realToCardFileId[fileId] ?: ("file-" + UUID.randomUUID())
        realToCardFileId[fileId] = cardId
        cardFileIdToReal[cardId] = fileId
        chatItems.add(ChatItem.FileNotif(cardId, filename, size, senderId, timeMs = message.timestamp, id = localId))
    }
}

/** A download of [fileId] finished: its notice records the local path and is done. */
internal fun TorravikAppViewModel.storeReceivedFile(fileId: String, localPath: String) {
    repository?.updateFileCompletion(fileId, localPath)
}

suspend fun TorravikAppViewModel.sendDiagnosticLog(localPath: String): Boolean {
    if (!connected) return false
    val c = requireClient("sendDiagnosticLog") ?: return false
    val fileName = File(localPath).name
    val deferred = CompletableDeferred<Boolean>()
    // The key is the file name only, so a second send of the same name replaces the first one's
    // deferred.
    diagnosticLogCompletions[fileName] = deferred
    return try {
        withContext(Dispatchers.IO) {
            c.sendDiagnosticLogAsync(localPath)
        }
        // La fin du transfert est signalée en résolvant le `CompletableDeferred`
        // enregistré dans `diagnosticLogCompletions`. On attend ici jusqu'à
        // 10 minutes avant de considérer l'upload comme raté.
        withTimeoutOrNull(10 * 60 * 1000L) { deferred.await() } ?: false
    } catch (e: Exception) {
        log("✗ send diagnostic log failed: ${e.message}")
        false
    } finally {
        // The entry is removed on success, timeout and failure alike, so a completion signalled
        // later finds no waiter.
        diagnosticLogCompletions.remove(fileName)
    }
}

fun TorravikAppViewModel.downloadFile(fileId: String) {
    val c = requireClient("downloadFile") ?: return
    // The check and the add share one lock, so of two concurrent calls for the same fileId only
    // the first starts a download and the second returns here.
    val alreadyDownloading = synchronized(downloadingFiles) {
        if (fileId in downloadingFiles) true
        else { downloadingFiles.add(fileId); false }
    }
    if (alreadyDownloading) return // déjà en cours de téléchargement

    // Résout l'identifiant réel du fichier via `cardFileIdToReal` ; à défaut, `fileId` est utilisé tel quel.
    val downloadId = cardFileIdToReal[fileId] ?: fileId

    viewModelScope.launch(Dispatchers.Main) {
        // Only an Idle card moves to Downloading. A card in any other state is left as it is.
        chatItems.indexOfFirst { it is ChatItem.FileNotif && it.fileId == fileId && it.state == FileState.Idle }.takeIf { it >= 0 }?.let {
            chatItems[it] = (chatItems[it] as ChatItem.FileNotif).copy(state = FileState.Downloading)
        }
    }

    viewModelScope.launch(Dispatchers.IO) {
        try {
            // Marque l'état DOWNLOADING dans le dépôt.
            try { repository?.updateFileState(downloadId, "DOWNLOADING") } catch (e: Exception) {
                log("✗ updateFileState failed: ${e.message}")
            }
            c.downloadFile(downloadId)
        } catch (e: Exception) {
            synchronized(downloadingFiles) { downloadingFiles.remove(fileId) }
            log("✗ download failed: ${e.message}")
            viewModelScope.launch(Dispatchers.Main) {
                // Matching only Downloading leaves alone a card that cancelDownload already reset
                // to Idle.
                chatItems.indexOfFirst { it is ChatItem.FileNotif && it.fileId == fileId && it.state == FileState.Downloading }.takeIf { it >= 0 }?.let {
                    chatItems[it] = (chatItems[it] as ChatItem.FileNotif).copy(state = FileState.Idle)
                }
            }
        }
    }
}

/** Annule un upload en cours : la carte est remise en Idle, puis l'annulation est
 *  transmise au client. */
fun TorravikAppViewModel.cancelUpload(fileId: String) {
    val c = requireClient("cancelUpload") ?: return
    // Résout l'identifiant réel via `cardFileIdToReal` ; à défaut, `fileId` est utilisé tel quel.
    val uploadId = cardFileIdToReal[fileId] ?: fileId

    // Local tracking is cleared before the client call, so it stays cleared even if cancelUpload
    // throws.
    synchronized(uploadingFiles) { uploadingFiles.remove(fileId) }
    progress.remove(fileId)

    viewModelScope.launch(Dispatchers.Main) {
        chatItems.indexOfFirst { it is ChatItem.FileNotif && it.fileId == fileId && it.state != FileState.Idle }
            .takeIf { it >= 0 }?.let {
                chatItems[it] = (chatItems[it] as ChatItem.FileNotif).copy(state = FileState.Idle)
            }
    }

    try {
        c.cancelUpload(uploadId)
    } catch (e: Exception) {
        log("✗ cancel upload failed: ${e.message}")
    }
}

/** Annule un download en cours : la carte est remise en Idle, l'état IDLE est écrit
 *  dans le dépôt, puis l'annulation est transmise au client. */
fun TorravikAppViewModel.cancelDownload(fileId: String) {
    val c = requireClient("cancelDownload") ?: return
    // Résout l'identifiant réel via `cardFileIdToReal` ; à défaut, `fileId` est utilisé tel quel.
    val realFileId = cardFileIdToReal[fileId] ?: fileId

    synchronized(downloadingFiles) { downloadingFiles.remove(fileId) }
    progress.remove(fileId)

    viewModelScope.launch(Dispatchers.Main) {
        chatItems.indexOfFirst { it is ChatItem.FileNotif && it.fileId == fileId && it.state == FileState.Downloading }
            .takeIf { it >= 0 }?.let {
                chatItems[it] = (chatItems[it] as ChatItem.FileNotif).copy(state = FileState.Idle)
            }
    }

    viewModelScope.launch(Dispatchers.IO) {
        try {
            repository?.updateFileState(realFileId, "IDLE")
        } catch (e: Exception) {
            log("✗ updateFileState failed: ${e.message}")
        }
    }

    try {
        c.cancelDownload(realFileId)
    } catch (e: Exception) {
        log("✗ cancel download failed: ${e.message}")
    }
}
