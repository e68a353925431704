package org.torravik

import android.content.Context
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.torravik.data.ForwardedMeta
import org.torravik.data.ReactionSummary
import org.torravik.data.model.Chat
import org.torravik.data.model.ChatMessage
import org.torravik.push.MessageNotifier
import org.torravik.ui.chats.ChatItem
import org.torravik.util.NotificationSoundEvent
import org.torravik.util.NotificationSoundPlayer

/**
 * Inserts the text as a live [ChatItem.Text], replaces the sidebar chat list with [updated],
 * refreshes delivery marks off the main thread for own messages, and plays the message sound
 * unless the chat is muted or a push already showed it while the app was in the background.
 */
internal fun applyIncomingMessage(
    model: TorravikAppViewModel,
    rowId: UUID?,
    senderId: String,
    edited: ChatMessage?,
    displayBody: String,
    timestamp: Long,
    messageId: String,
    forwardMeta: ForwardedMeta?,
    reactions: List<ReactionSummary>,
    updated: List<Chat>,
    isSelf: Boolean,
    chat: Chat,
    ctx: Context,
) {
    // A null rowId throws here. A timestamp of zero or less becomes the current time, a blank
    // messageId is stored as null, and an edit's body replaces displayBody.
    model.chatItems.add(
        ChatItem.Text(
            rowId!!,
            senderId,
            edited?.body ?: displayBody,
            timestamp.takeIf { it > 0 } ?: System.currentTimeMillis(),
            messageId.ifBlank { null },
            forwardMeta?.let { it.originalSenderName ?: it.originalSenderId },
            forwardMeta?.batchId,
            forwardMeta?.originalTs,
            forwardMeta?.originalSenderId,
            edited != null,
            reactions,
        )
    )
    // Replace the sidebar chat list with the updated snapshot.
    model.chats.clear(); model.chats.addAll(updated)
    // Delivery marks are refreshed on the IO dispatcher, off the main thread.
    if (isSelf) {
        // Own message: refresh delivery marks off the main thread.
        model.viewModelScope.launch(Dispatchers.IO) {
            refreshDeliveryMarks(model, chat.id)
        }
    }
    // A recent push counts only while backgrounded. In the foreground the sound plays even if a
    // push was shown.
    val shownByPush = !isAppInForeground() &&
        MessageNotifier.shownByPushRecently(senderId, "message")
    if (!isSelf && !chat.isMuted && !shownByPush) {
        NotificationSoundPlayer.play(ctx, NotificationSoundEvent.MESSAGE)
    }
}
