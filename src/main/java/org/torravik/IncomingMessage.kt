package org.torravik

import android.content.Context
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.torravik.data.ForwardedMeta
import org.torravik.data.MessageReactions
import org.torravik.data.ReactionSummary
import org.torravik.data.model.Chat
import org.torravik.data.model.ChatMessage
import org.torravik.push.MessageNotifier
import org.torravik.ui.chats.ChatItem
import org.torravik.util.NotificationSoundEvent
import org.torravik.util.NotificationSoundPlayer

/**
 * Stores a text of the chat with [peer] (received, or sent from another device of ours) under
 * [localId], once per server [messageId]: queued receipts and edits aimed at it are applied, an
 * incoming one counts as unread and, unless its chat is muted, is notified while its chat is not
 * on screen, and a delivered receipt is scheduled. The open chat then shows it through
 * [applyIncomingMessage].
 */
internal suspend fun TorravikAppViewModel.storeIncomingMessage(
    peer: String,
    localId: UUID,
    messageId: String,
    outgoing: Boolean,
    ctx: Context,
    senderId: String,
    timestamp: Long,
    forwarded: ForwardedMeta?,
    displayText: String,
) {
    val repo = repository ?: return
    val chat = repo.findOrCreateChat(peer)
    val message = ChatMessage(
        id = localId,
        chatId = chat.id,
        kind = "TEXT",
        senderTorravikId = senderId,
        isOutgoing = outgoing,
        body = displayText,
        timestamp = timestamp.takeIf { it > 0 } ?: System.currentTimeMillis(),
        serverMessageId = messageId.ifBlank { null },
        forwardedOriginalMessageId = forwarded?.originalMessageId,
        forwardedOriginalSenderId = forwarded?.originalSenderId,
        forwardedOriginalSenderName = forwarded?.originalSenderName,
        forwardedBatchId = forwarded?.batchId,
        forwardedOriginalTimestamp = forwarded?.originalTs,
    )
    // A message already stored under its server id (a replay) is not shown again.
    if (!repo.appendMessage(message, chat)) return
    repo.resolveReceipts(message)
    val edited = repo.applyEdits(message, selfId)
    if (!outgoing) {
        if (!isOnScreen(chat.id)) {
            repo.incrementUnread(chat.id)
            if (!chat.isMuted) notifyIfBackground(ctx, senderId, "message")
        }
        peerMessageArrived(peer)
        scheduleReceipt(peer, read = false)
    }
    val reactions = message.serverMessageId
        ?.let { MessageReactions.summarize(repo.getMessageEventsFor(peer, it), selfId)[it] }.orEmpty()
    val updated = repo.getAllChats()
    viewModelScope.launch(Dispatchers.Main) {
        if (target == peer) {
            applyIncomingMessage(this@storeIncomingMessage, localId, senderId, edited, displayText, timestamp,
                messageId, forwarded, reactions, updated, outgoing, chat, ctx)
        } else {
            chats.clear(); chats.addAll(updated)
        }
    }
}

/**
 * Inserts the text as a live [ChatItem.Text], replaces the sidebar chat list with [updated],
 * refreshes delivery marks off the main thread for own messages, and plays the message sound
 * unless the chat is muted or a push already showed it while the app was in the background.
 */
internal fun applyIncomingMessage(
    model: TorravikAppViewModel,
    rowId: UUID,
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
    // A timestamp of zero or less becomes the current time, a blank messageId is stored as null,
    // and an edit's body replaces displayBody.
    model.chatItems.add(
        ChatItem.Text(
            rowId,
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
            model.refreshDeliveryMarks(chat.id)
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
