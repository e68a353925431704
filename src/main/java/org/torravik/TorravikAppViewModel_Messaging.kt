package org.torravik

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.torravik.data.DeliveryMark
import org.torravik.ui.chats.ChatItem

// ─────────────────────────────────────────────────────────────
// Text message
// ─────────────────────────────────────────────────────────────
fun TorravikAppViewModel.send(context: Context) {
    if (inputText.isBlank()) return
    val c = requireClient("send") ?: return
    val my = selfId.ifEmpty { "me" }
    // The typed text is captured before the field is cleared, so the optimistic row and the
    // background send still have it.
    val originalText = inputText
    val t = target
    inputText = ""

    // Generate a local ID so the UI can reconcile the server real ID later
    val localId = java.util.UUID.randomUUID()

    // Optimistic UI: show PENDING immediately
    chatItems.add(ChatItem.Text(
        sender  = my,
        body    = originalText,
        timeMs  = System.currentTimeMillis(),
        id      = localId,
        deliveryMark = DeliveryMark.PENDING,
    ))

    // Play send sound
    org.torravik.util.NotificationSoundPlayer.play(
        context, org.torravik.util.NotificationSoundEvent.MESSAGE_SENT
    )

    viewModelScope.launch(Dispatchers.IO) {
        var realMsgId: String? = null
        try {
            // If sending throws, realMsgId stays null; the message is still stored and the row
            // keeps only its local ID.
            realMsgId = c.sendMessage(t, originalText)
        } catch (e: Exception) {
            log("✗ send failed: ${e.message}")
        }

        // Persist with the message ID returned by the SDK, if any
        val chat = repository?.findOrCreateChat(t)
        // Without a repository nothing is persisted, but the UI row still exists.
        chat?.let {
            val now = System.currentTimeMillis()
            repository?.appendMessage(org.torravik.data.model.ChatMessage(
                id = localId,
                chatId = it.id,
                kind = "TEXT",
                senderTorravikId = my,
                isOutgoing = true,
                body = originalText,
                timestamp = now,
                serverMessageId = realMsgId,
                pendingSince = now,
            ), it)
        }

        // Settle early acceptance with the returned message ID (may be null)
        settleEarlyAcceptance(realMsgId)

        // Final UI reconciliation with DB
        val updatedChats = repository?.getAllChats() ?: emptyList()
        // The chat list and message rows are UI state, so they are changed on Main after the
        // database read on IO.
        viewModelScope.launch(Dispatchers.Main) {
            // Refresh chat list
            chats.clear()
            chats.addAll(updatedChats)

            // If we have a real ID, record it on the row (the local ID is kept)
            if (realMsgId != null) {
                // Rows are matched by the local UUID, which is never replaced. If the row is gone
                // by now, index is -1 and nothing changes.
                val index = chatItems.indexOfFirst { it is ChatItem.Text && it.id == localId }
                if (index >= 0) {
                    val item = chatItems[index] as ChatItem.Text
                    chatItems[index] = item.copy(
                        serverMessageId = realMsgId,
                    )
                }
            }
        }
    }
}
