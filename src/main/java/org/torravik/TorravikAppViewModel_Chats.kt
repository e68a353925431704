/*
 * Moves chat data between the repository and the view model's observable state. Each function does
 * its repository work in a viewModelScope coroutine on Dispatchers.IO. It then launches on
 * Dispatchers.Main to change chats, chatItems or the contact-banner fields, so those are only
 * written on Main here. The chats list is replaced whole, by clear followed by addAll of a fresh
 * getAllChats result. openChat ties the pieces together: it sets target, syncs the contact into
 * the chat record, decides the banner, and rebuilds the message items through
 * reloadChatItemsFromRoom. Failures inside the try blocks are logged and not rethrown.
 */
package org.torravik

import android.util.Log
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.torravik.data.MessageReactions
import org.torravik.data.ReceiptWatermarks
import org.torravik.data.model.Chat
import org.torravik.ui.chats.ChatItem
import org.torravik.ui.chats.FileState

/** Load all chats from Room. */
fun TorravikAppViewModel.loadChats() {
    Log.d("TorravikDemo", "[loadChats] starting")
    // Returns at once, and the new list is swapped in later on Main. A caller reading chats right
    // after loadChats still sees the old contents.
    viewModelScope.launch(Dispatchers.IO) {
        try {
            // A null repository yields an empty list, which clears chats.
            val list = repository?.getAllChats() ?: emptyList()
            Log.d("TorravikDemo", "[loadChats] got ${list.size} chats")
            // chats is only changed on Main in these functions.
            viewModelScope.launch(Dispatchers.Main) {
                chats.clear()
                chats.addAll(list)
            }
        } catch (e: Exception) {
            Log.e("TorravikDemo", "[loadChats] error: ${e.message}", e)
            log("✗ load chats failed: ${e.message}")
        }
    }
}

/**
 * After saving a contact, sync the contact to the chat and reload.
 * [torravikId] is the contact's Torravik ID, [chatId] is the chat's UUID.
 */
fun TorravikAppViewModel.updateContactBannerAfterSave(torravikId: String, chatId: UUID) {
    // The steps run in order on one IO coroutine: read the chat, sync the contact into it, read
    // the full chat list, then re-read the chat. Example: if chatId is unknown, chat is null and
    // the sync is skipped. shouldShow is then false, and the Main block still replaces chats and
    // clears all four banner fields.
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val chat = repository?.getChatById(chatId)
            chat?.let { repository?.syncContactToChatPublic(it, torravikId) }
            val list = repository?.getAllChats() ?: emptyList()
            // Falls back to the chat read before the sync if the re-read returns null.
            val updatedChat = repository?.getChatById(chatId) ?: chat
            val shouldShow = updatedChat?.let { shouldShowContactBanner(it) } ?: false
            viewModelScope.launch(Dispatchers.Main) {
                chats.clear()
                chats.addAll(list)
                if (shouldShow) {
                    showContactBanner = true
                    // shouldShow is true only when updatedChat is non-null, so the !! cannot throw
                    // here.
                    pendingContactTorravikId = updatedChat!!.peerTorravikId
                    pendingContactDisplayName = updatedChat.resolvedTitle
                    pendingChatId = updatedChat.id
                } else {
                    // All four banner fields are reset together, so no field keeps the Torravik
                    // ID, title or chat id of an earlier banner.
                    showContactBanner = false; pendingContactTorravikId = ""; pendingContactDisplayName = ""; pendingChatId = null
                }
            }
        } catch (e: Exception) {
            Log.e("TorravikDemo", "[updateContactBannerAfterSave] error: ${e.message}", e)
        }
    }
}

/** Delete a chat. */
fun TorravikAppViewModel.deleteChat(chat: Chat, scope: String) {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            // scope is not passed to the repository, so the local delete is the same for every
            // scope. scope only reaches the client's clearChat below. If this delete throws,
            // loadChats is skipped and the error is only logged.
            repository?.deleteChat(chat)
            // loadChats starts its own coroutine, but only after deleteChat has returned.
            loadChats()
        } catch (e: Exception) {
            log("✗ delete chat failed: ${e.message}")
        }
    }
    // This runs at once on the calling thread, not after the local delete. It runs whether or not
    // that delete succeeds, and is skipped when requireClient returns null.
    requireClient("deleteChat")?.clearChat(chat.peerTorravikId, scope)
}

/** Toggle mute by peer Torravik ID. */
fun TorravikAppViewModel.toggleMutedForPeer(peerTorravikId: String) {
    viewModelScope.launch(Dispatchers.IO) {
        try {
            // Stops quietly when there is no repository or no chat comes back.
            val chat = repository?.findOrCreateChat(peerTorravikId) ?: return@launch
            // The new value is the negation of whatever isMuted the returned chat holds. Once one
            // call has finished, a second call for the same peer restores the first state.
            repository?.setMuted(chat.id, !chat.isMuted)
            loadChats()
        } catch (e: Exception) {
            log("✗ toggle mute failed: ${e.message}")
        }
    }
}

/**
 * Find or create a chat by peerTorravikId, set target, then call [onCreated] with the chat.
 * If the chat is new, it appears in chats list immediately.
 */
fun TorravikAppViewModel.createChatAndOpen(peerTorravikId: String, onCreated: (Chat) -> Unit) {
    Log.d("TorravikDemo", "[createChatAndOpen] peerTorravikId=$peerTorravikId")
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val chat = repository?.findOrCreateChat(peerTorravikId)
            Log.d("TorravikDemo", "[createChatAndOpen] chat=${chat?.id} title=${chat?.title}")
            // A null chat, from a missing repository or a null result, ends the coroutine without
            // touching chats, target or onCreated.
            if (chat != null) {
                // Reload chats so the list reflects the new/existing chat
                val list = repository?.getAllChats() ?: emptyList()
                viewModelScope.launch(Dispatchers.Main) {
                    chats.clear()
                    chats.addAll(list)
                    // target and onCreated are only reached when a chat was returned. On failure
                    // the callback is never called.
                    target = peerTorravikId
                    onCreated(chat)
                }
            }
        } catch (e: Exception) {
            Log.e("TorravikDemo", "[createChatAndOpen] error: ${e.message}", e)
            log("✗ createChatAndOpen failed: ${e.message}")
        }
    }
}

/** Clear a chat's unread counter and refresh the list. */
fun TorravikAppViewModel.markChatRead(chatId: UUID) {
    viewModelScope.launch(Dispatchers.IO) {
        // The list is refreshed only when clearUnread reports true. A null repository gives no
        // refresh.
        if (repository?.clearUnread(chatId) == true) {
            val list = repository?.getAllChats() ?: emptyList()
            viewModelScope.launch(Dispatchers.Main) {
                chats.clear()
                chats.addAll(list)
            }
        }
    }
}

/**
 * target is set first. Then two coroutines start independently. One syncs contact details into the
 * chat record and decides the contact banner. The other, started by reloadChatItemsFromRoom,
 * rebuilds chatItems for this chat. The banner block always ends by setting or clearing all four
 * banner fields, so opening a chat without a banner clears one left by a previous chat.
 */
fun TorravikAppViewModel.openChat(chat: Chat, onLoaded: () -> Unit = {}) {
    Log.d("TorravikDemo", "[openChat] chat=${chat.id} peerTorravikId=${chat.peerTorravikId}")
    // target is set synchronously, before the contact sync below has run.
    target = chat.peerTorravikId
    // Sync contact info to chat record
    viewModelScope.launch(Dispatchers.IO) {
        try {
            repository?.syncContactToChatPublic(chat, chat.peerTorravikId)
        } catch (e: Exception) {
            // A failed sync is only logged, and the banner check still runs on the stored or
            // passed chat.
            Log.e("TorravikDemo", "[openChat] sync error: ${e.message}", e)
        }
        // Refresh chat from DB and check banner
        val updatedChat = repository?.getChatById(chat.id) ?: chat
        // updatedChat is the record stored after the sync, so contactId and contactSuggested
        // reflect it. The passed chat is used only when that read returns null.
        viewModelScope.launch(Dispatchers.Main) {
            Log.d("TorravikDemo", "[openChat] checking banner for chat=${updatedChat.id} peerTorravikId=${updatedChat.peerTorravikId} contactId=${updatedChat.contactId} contactSuggested=${updatedChat.contactSuggested}")
            if (shouldShowContactBanner(updatedChat)) {
                showContactBanner = true
                pendingContactTorravikId = updatedChat.peerTorravikId
                pendingContactDisplayName = updatedChat.resolvedTitle
                pendingChatId = updatedChat.id
                log("Suggest adding contact: ${updatedChat.peerTorravikId}")
            } else {
                showContactBanner = false; pendingContactTorravikId = ""; pendingContactDisplayName = ""; pendingChatId = null
            }
        }
    }
    // This runs concurrently with the sync coroutine above, so onLoaded may fire before the banner
    // state is settled.
    reloadChatItemsFromRoom(chat.id, onLoaded)
}

/**
 * Reload chat messages from Room into UI state.
 */
fun TorravikAppViewModel.reloadChatItemsFromRoom(chatId: UUID, onLoaded: () -> Unit = {}) {
    // Everything is read on IO first: the messages and the chat, and, if the chat is found, its
    // peer's stored message events. With no chat, events are empty: no reactions are shown, and
    // receipts come from an empty ReceiptWatermarks. Nothing is written to chatItems until the
    // Main block, which both rebuilds the list and calls onLoaded.
    viewModelScope.launch(Dispatchers.IO) {
        try {
            val msgs = repository?.getAllMessages(chatId) ?: emptyList()
            val chat = repository?.getChatById(chatId)
            val peer = chat?.peerTorravikId

            // Build reaction summaries from all stored events in this conversation.
            val events = peer?.let { repository?.getMessageEvents(it) } ?: emptyList()
            // The summaries are built once for all events and then looked up for each text message
            // by serverMessageId. A message without a serverMessageId gets an empty reaction list.
            val reactionSummaries = MessageReactions.summarize(events, selfId)
            // Receipt watermarks — the status marks on our own messages,
            // derived from the locally-stored event stream.
            val receipts = peer?.let { ReceiptWatermarks.from(events, it) } ?: ReceiptWatermarks()
            // The setting is read once, so every item in this rebuild uses the same value.
            val showReadReceipts = readReceiptsEnabled

            // The list is cleared and rebuilt inside one Main block, so Main-thread readers never
            // see it half-filled.
            viewModelScope.launch(Dispatchers.Main) {
                chatItems.clear()
                // chatItems ends up in the reverse of the order getAllMessages returns.
                msgs.asReversed().forEach { msg ->
                    if (msg.kind == "FILE_NOTIF") {
                        val realId = msg.fileId ?: ""
                        // The same real file id reuses its card id across reloads, keeping each
                        // file card's id stable. A null fileId is never recorded, so that card
                        // gets a new random id on every reload.
                        val cardId = realToCardFileId[realId] ?: ("file-" + java.util.UUID.randomUUID().toString())
                        // The two maps are written together, so a card id and its real file id
                        // always point at each other. On a later reload, realToCardFileId supplies
                        // the existing card id, and these writes store the same pair again.
                        if (msg.fileId != null) {
                            realToCardFileId[msg.fileId] = cardId
                            cardFileIdToReal[cardId] = msg.fileId
                        }
                        // Any other value, including null, gives FileState.Idle.
                        val state = when (msg.fileState) {
                            "UPLOADED" -> FileState.Uploaded
                            "DOWNLOADING" -> FileState.Downloading
                            "DONE" -> FileState.Done
                            "EXPIRED" -> FileState.Expired
                            else -> FileState.Idle
                        }
                        // For outgoing files the mark is computed with pending = false, whatever
                        // pendingSince holds, and then passed through fileMark. Incoming files get
                        // no mark. A missing name shows as "unknown" and a missing size as 0.
                        chatItems.add(
                            ChatItem.FileNotif(
                                fileId = cardId,
                                name = msg.fileName ?: "unknown",
                                size = msg.fileSize ?: 0L,
                                sender = msg.senderTorravikId,
                                state = state,
                                timeMs = msg.timestamp,
                                path = msg.filePath,
                                id = msg.id,
                                deliveryMark = if (msg.isOutgoing) fileMark(receipts.mark(msg.timestamp, pending = false, showRead = showReadReceipts)) else null,
                            )
                        )
                    } else {
                        // Outgoing texts use the sender "me" rather than the own id. edited is
                        // true exactly when editedAt is set. Only outgoing texts get a delivery
                        // mark, which is pending while pendingSince is set.
                        chatItems.add(
                            ChatItem.Text(
                                id = msg.id,
                                sender = if (msg.isOutgoing) "me" else msg.senderTorravikId,
                                body = msg.body ?: "",
                                timeMs = msg.timestamp,
                                serverMessageId = msg.serverMessageId,
                                forwardedFrom = if (msg.forwardedOriginalMessageId != null) {
                                    // Prefers the original sender's name and falls back to their
                                    // id. Both may be null.
                                    msg.forwardedOriginalSenderName ?: msg.forwardedOriginalSenderId
                                } else null,
                                forwardBatchId = msg.forwardedBatchId,
                                forwardedOriginalMs = msg.forwardedOriginalTimestamp,
                                forwardedOriginalSenderId = msg.forwardedOriginalSenderId,
                                edited = msg.editedAt != null,
                                reactions = msg.serverMessageId?.let(reactionSummaries::get) ?: emptyList(),
                                deliveryMark = if (msg.isOutgoing) receipts.mark(
                                    msg.timestamp,
                                    pending = msg.pendingSince != null,
                                    showRead = showReadReceipts
                                ) else null,
                            )
                        )
                    }
                }
                // onLoaded runs on Main after the whole list is rebuilt, so it sees chatItems
                // complete. If one of the IO reads above throws, the catch only logs, and onLoaded
                // is never called.
                onLoaded()
            }
        } catch (e: Exception) {
            Log.e("TorravikDemo", "[reloadChatItemsFromRoom] error: ${e.message}", e)
            log("✗ reloadChatItemsFromRoom failed: ${e.message}")
        }
    }
}
