package org.torravik.ui.chats

// Starts downloading this file.
internal fun DownloadFileAction(
    onDownloadFile: (String) -> Unit,
    item: ChatItem,
): () -> Unit = { onDownloadFile((item as ChatItem.FileNotif).fileId) }
