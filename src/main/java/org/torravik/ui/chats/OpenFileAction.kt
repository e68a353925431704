package org.torravik.ui.chats

// Opens this file by its local path. A file without a path is ignored.
internal fun OpenFileAction(
    item: ChatItem,
    onOpenFile: (String) -> Unit,
): () -> Unit = {
    (item as ChatItem.FileNotif).path?.let {
        // Casting any item other than ChatItem.FileNotif throws ClassCastException.
        onOpenFile(it)
    }
}
