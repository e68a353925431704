package org.torravik.ui.chats

// Cancels the transfer of this file.
internal fun CancelFileAction(
    onCancelFile: (String) -> Unit,
    item: ChatItem,
): () -> Unit = { onCancelFile((item as ChatItem.FileNotif).fileId) }
