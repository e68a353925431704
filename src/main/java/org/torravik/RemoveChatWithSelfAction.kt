package org.torravik

import org.torravik.data.model.Chat

// Replaces the visible chat list with the updated one.
internal class RemoveChatWithSelfAction(
    private val model: TorravikAppViewModel,
    private val updated: List<Chat>,
) {
    suspend operator fun invoke() {
        // Clearing first leaves the list exactly equal to updated, with no stale chats.
        model.chats.clear()
        model.chats.addAll(updated)
    }
}
