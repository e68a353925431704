/*
 * Extension functions on the app view model that act on chat messages: deleting, clearing,
 * forwarding, editing and reacting, plus applying the same kinds of action when they arrive as
 * synced events. Local actions change the visible lists first, then do database work on IO
 * coroutines and send through the client from requireClient. Incoming events are parsed from JSON,
 * stored through repository, and pushed back to the UI on Main. All of them share the view model's
 * chatItems, chats, target (the peer whose chat is shown), selfId and repository. Edits and
 * reactions are kept as MessageEvent rows keyed by the target wire id, and showEdit and
 * showReactions rebuild the display from those rows.
 */
package org.torravik

import android.content.Context
import android.util.Log
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.torravik.data.ForwardedMessagePayload
import org.torravik.data.ForwardedMeta
import org.torravik.data.MessageActionScope
import org.torravik.data.MessageReactions
import org.torravik.data.ReceiptStatus
import org.torravik.data.model.Chat
import org.torravik.data.model.ChatMessage
import org.torravik.data.model.MessageEvent
import org.torravik.profile.ProfileInput
import org.torravik.ui.chats.ChatItem

/**
 * Returns false only for a Text row with no serverMessageId when scope is not "for_me". A
 * FileNotif always has a wire id because it falls back to its own fileId. The row leaves chatItems
 * at once and the database delete runs later on IO. If requireClient yields null, the local
 * removal still happens and true is returned.
 */
fun TorravikAppViewModel.deleteMessage(item: ChatItem, scope: String): Boolean {
    val rowId: UUID
    val wireId: String?
    when (item) {
        is ChatItem.Text -> {
            rowId = item.id
            wireId = item.serverMessageId
        }
        is ChatItem.FileNotif -> {
            rowId = item.id
            wireId = cardFileIdToReal[item.fileId] ?: item.fileId
        }
    }
    // wire idのない行は自分だけの削除しかできない
    if (wireId == null && scope != "for_me") return false
    chatItems.remove(item)
    viewModelScope.launch(Dispatchers.IO) {
        repository?.deleteMessageById(rowId)
    }
    // The network delete is addressed to the peer held in target, not to a chat taken from the
    // item, and it is skipped when there is no wire id.
    if (wireId != null) requireClient("deleteMessage")?.deleteMessage(target, wireId, scope)
    return true
}

/**
 * Counts only the rows that deleteMessage accepted. For example, three Text items, one of them
 * without a wire id, with a scope other than "for_me" gives 2.
 */
fun TorravikAppViewModel.deleteMessages(items: List<ChatItem>, scope: String): Int {
    var deleted = 0
    items.forEach { if (deleteMessage(it, scope)) deleted += 1 }
    return deleted
}

fun TorravikAppViewModel.clearHistory(chat: Chat, scope: String) {
    // Clears the visible list no matter which chat is passed in, keeping only items that are
    // neither Text nor FileNotif, while the database delete is limited to chat.id.
    chatItems.removeAll { it is ChatItem.Text || it is ChatItem.FileNotif }
    viewModelScope.launch(Dispatchers.IO) {
        repository?.deleteMessages(chat.id)
    }
    requireClient("clearHistory")?.clearChat(chat.peerTorravikId, scope)
}

// 単発転送。バッチ転送からはbatchId付きで呼ばれる。
fun TorravikAppViewModel.forwardMessage(item: ChatItem, targetTorravikId: String, batchId: String? = null): Job? {
    // Only Text items can be forwarded. A null return, for other items or when there is no client,
    // makes the batch caller's ?.join() skip that item.
    val text = item as? ChatItem.Text ?: return null
    val client = requireClient("forwardMessage") ?: return null
    // The Job is returned so forwardMessages can wait for each send before starting the next.
    return viewModelScope.launch(Dispatchers.IO) {
        // 正本は送信元行のenvelope、なければUIのChatItem fallback。
        val source = repository?.getMessageById(text.id)
        val body = source?.body ?: text.body
        // 原本identityは転送済みの行なら祖先から継承する。
        val originalMessageId = source?.forwardedOriginalMessageId ?: source?.serverMessageId ?: text.id.toString()
        val originalSenderId = source?.forwardedOriginalSenderId ?: source?.senderTorravikId ?: selfId.ifEmpty { "me" }
        val originalSenderName = source?.forwardedOriginalSenderName
            ?: repository?.getContactByTorravikId(originalSenderId)?.let { it.displayName ?: it.givenName }
        val originalTimestamp = source?.forwardedOriginalTimestamp ?: source?.timestamp ?: text.timeMs
        val envelope = ForwardedMessagePayload.encode(
            body,
            ForwardedMeta(
                originalMessageId = originalMessageId,
                originalSenderId = originalSenderId,
                originalSenderName = originalSenderName,
                batchId = batchId,
                originalTs = originalTimestamp
            )
        )
        // A failed send is logged and leaves wireId null. The outgoing row below is still saved,
        // only without a serverMessageId.
        val wireId = try { client.sendMessage(targetTorravikId, envelope) } catch (e: Exception) {
            log("✗ forward failed: ${e.message}")
            null
        }
        // 送信側の行にも原本identityを残して保存する。
        val chat = repository?.findOrCreateChat(targetTorravikId)
        chat?.let { localChat ->
            val saved = ChatMessage(
                chatId = localChat.id,
                kind = "TEXT",
                senderTorravikId = selfId.ifEmpty { "me" },
                isOutgoing = true,
                body = body,
                serverMessageId = wireId,
                forwardedOriginalMessageId = originalMessageId,
                forwardedOriginalSenderId = originalSenderId,
                forwardedOriginalSenderName = originalSenderName,
                forwardedBatchId = batchId,
                forwardedOriginalTimestamp = originalTimestamp,
                timestamp = System.currentTimeMillis()
            )
            repository?.appendMessage(saved, localChat)
        }
        settleEarlyAcceptance(wireId)
        // The chat list is read on IO, then swapped into chats on Main because chats is UI state.
        val refreshedChats = repository?.getAllChats().orEmpty()
        viewModelScope.launch(Dispatchers.Main) {
            chats.clear()
            chats.addAll(refreshedChats)
        }
    }
}

// 複数行転送。全行で同じバッチIDを共有する。
fun TorravikAppViewModel.forwardMessages(items: List<ChatItem>, targetTorravikId: String) {
    val batchId = UUID.randomUUID().toString()
    // 原本の時刻順に転送する。各送信の完了を待ってから次を送る
    viewModelScope.launch {
        // The sort key is the original time for forwarded items and timeMs otherwise. Non-Text
        // items get 0, so they sort first but forwardMessage skips them. For example, times 300
        // and 200 and a forwarded item with original 100 are sent in the order 100, 200, 300. Send
        // failures are caught inside forwardMessage, so join returns and the next item still goes
        // out.
        items.sortedBy { if (it is ChatItem.Text) (it.forwardedOriginalMs ?: it.timeMs) else 0L }
            .forEach { forwardMessage(it, targetTorravikId, batchId)?.join() }
    }
}

// ─── 他端末同期: 受信反映ロジック ───
// 同期された削除/既読/リアクション/編集をローカルDBとUIへ反映する。

fun TorravikAppViewModel.applyMessageDeleted(peerId: String, messageId: String) {
    viewModelScope.launch(Dispatchers.IO) {
        // Unlike applyChatCleared, this does nothing when no chat exists for the peer.
        val chat = repository?.findChatByPeer(peerId) ?: return@launch
        repository?.deleteMessageByWireId(chat.id, messageId)
        viewModelScope.launch(Dispatchers.Main) {
            // The DB row is deleted for any peer, but the visible list changes only when this
            // peer's chat is open. File rows are matched by their mapped real id, else the raw one.
            if (target == peerId) {
                // Only the first branch checks Text items. File cards are compared by their mapped
                // id, or by their own fileId when no mapping exists.
                chatItems.removeAll { item ->
                    (item is ChatItem.Text && item.serverMessageId == messageId) ||
                        (item is ChatItem.FileNotif && (cardFileIdToReal[item.fileId] ?: item.fileId) == messageId)
                }
            }
        }
    }
}

fun TorravikAppViewModel.applyChatCleared(peerId: String, ts: Long, scope: String) {
    // MessageActionScope decides whether this scope removes the whole chat, and in that case the
    // chat-deletion path handles everything.
    if (MessageActionScope.deletesChat(scope)) {
        applyChatDeleted(peerId, ts)
        return
    }
    viewModelScope.launch(Dispatchers.IO) {
        // findOrCreateChat means a clear for an unknown peer leaves an empty chat behind.
        val chat = repository?.findOrCreateChat(peerId) ?: return@launch
        repository?.deleteMessagesBefore(chat.id, ts)
        if (target == peerId) reloadChatItemsFromRoom(chat.id)
    }
}

// チャット削除付きscopeの反映。ts以前の行を消し、chat自体もts以前に作られて行が残っていなければ削除する。
private fun TorravikAppViewModel.applyChatDeleted(peerId: String, ts: Long) {
    viewModelScope.launch(Dispatchers.IO) {
        val repo = repository ?: return@launch
        val chat = repo.findChatByPeer(peerId) ?: return@launch
        repo.deleteMessagesBefore(chat.id, ts)
        // Example: a chat created at 1000 and cleared with ts 5000 is deleted once no rows remain.
        // A chat created at 6000 is kept even when empty, since it is newer than the clear.
        if (chat.createdAt < ts && !repo.hasMessages(chat.id)) {
            repo.deleteChat(chat)
            viewModelScope.launch(Dispatchers.Main) { deletedChatId = chat.id }
        } else if (target == peerId) {
            reloadChatItemsFromRoom(chat.id)
        }
        // The chat list is reloaded on both branches so the list matches the database.
        loadChats()
    }
}

fun TorravikAppViewModel.applyMessageEvent(ctx: Context, eventJson: String) {
    // kind別にMessageEventを復元する。parse失敗はイベントを捨てる失敗境界。
    val event = try {
        val o = JSONObject(eventJson)
        val sender = o.getString("sender")
        // Events sent from this account, such as a sync from another device, have sender equal to
        // selfId.
        val outgoing = sender == selfId
        // peerTorravikIdは必ず相手: 自端末送信の同期eventはtargetが相手。
        val peer = if (outgoing) o.optString("target") else sender
        val messageId = o.optString("message_id")
        // 相手不明・自分宛て・event idなしは保存できないので捨てる。
        if (peer.isEmpty() || peer == selfId || messageId.isEmpty()) return
        val kind = o.getString("kind")
        // getString and getJSONObject throw on missing keys, so a malformed event ends in the
        // catch below and is dropped.
        val body = o.getJSONObject("body")
        // タイムスタンプは同期eventの値を採用し、無ければ現在時刻。
        val ts = o.optLong("ts").takeIf { it > 0 } ?: System.currentTimeMillis()
        when (kind) {
            "receipt" -> {
                val r = body.getJSONObject("receipt")
                val status = r.getString("status")
                // 未知値は受理しない(クランプ保存しない)。
                if (!ReceiptStatus.isValid(status)) return
                val record = MessageEvent(
                    eventId = messageId, peerTorravikId = peer,
                    targetMessageId = r.getString("message_id"), senderTorravikId = sender,
                    kind = kind, text = status,
                    timestamp = ts,
                )
                if (record.targetMessageId.isEmpty()) return
                // Receipts are not stored as MessageEvent here. They go straight to applyReceipt
                // with the outgoing flag and return before the shared path below.
                viewModelScope.launch(Dispatchers.IO) { applyReceipt(record, outgoing) }
                return
            }
            "edit" -> {
                val e = body.getJSONObject("edit")
                MessageEvent(
                    eventId = messageId, peerTorravikId = peer,
                    targetMessageId = e.getString("message_id"), senderTorravikId = sender,
                    kind = kind, text = e.getString("text"),
                    timestamp = ts,
                )
            }
            "reaction" -> {
                val re = body.getJSONObject("reaction")
                MessageEvent(
                    eventId = messageId, peerTorravikId = peer,
                    targetMessageId = re.getString("message_id"), senderTorravikId = sender,
                    kind = kind, emoji = re.getString("emoji"),
                    remove = re.optBoolean("remove"), timestamp = ts,
                )
            }
            else -> return // 未知kindは捨てる
        }
    } catch (e: Exception) {
        Log.e("TorravikDemo", "[onMessageEvent] parse failed: ${e.message}")
        return
    }
    // targetMessageIdが空のeventは紐付け不能なので捨てる。
    if (event.targetMessageId.isEmpty()) return
    viewModelScope.launch(Dispatchers.IO) {
        val repo = repository ?: return@launch
        // 記録されなかったeventでは再生成も通知もしない。
        if (!repo.insertMessageEvent(event)) return@launch
        // Any non-reaction event here is an edit. It is applied only when both the chat and the
        // target row are found, and nothing is shown when applyEdits returns null.
        if (event.kind != "reaction") {
            // 編集eventは対象wire_idの行に編集を適用する(無ければ記録のみ)
            val chat = repo.findChatByPeer(event.peerTorravikId) ?: return@launch
            val target = repo.getMessageByWireId(chat.id, event.targetMessageId) ?: return@launch
            val edited = repo.applyEdits(target, selfId) ?: return@launch
            showEdit(event.peerTorravikId, edited.id, edited.body ?: "")
            return@launch
        }
        // 他者のreactionは未読を加算し通知する。自分の反応と取消は鳴らさない
        if (event.senderTorravikId != selfId && !event.remove) {
            val chat = repo.findChatByPeer(event.peerTorravikId)
            if (chat != null) {
                // Unread is raised only when the chat is not on screen, but the notification check
                // below runs either way.
                if (!isOnScreen(chat.id)) repo.incrementUnread(chat.id)
                val target = repo.getMessageByWireId(chat.id, event.targetMessageId)
                // 自分が送ったメッセージへのリアクションだけ通知する。
                val notifyTarget = target?.isOutgoing == true
                if (notifyTarget) notifyIfBackground(ctx, event.senderTorravikId, "reaction", event.emoji ?: "")
            }
        }
        // The display refresh also runs for this account's own reactions and for removals, which
        // skip the unread and notify step.
        showReactions(event.peerTorravikId, event.targetMessageId)
    }
}

// リアクションの送信と表示更新。自分の付けた絵文字なら取消として送る。
// 上限に達していれば新しい絵文字は送らない。
fun TorravikAppViewModel.toggleReaction(emoji: String, wireId: String, peer: String) {
    // Input rejected by ProfileInput.singleEmoji, returned as null, is ignored before any network
    // or database work.
    if (ProfileInput.singleEmoji(emoji) == null) return
    val client = requireClient("toggleReaction") ?: return
    viewModelScope.launch(Dispatchers.IO) {
        val repo = repository ?: return@launch
        val already = MessageReactions.summarize(repo.getMessageEventsFor(peer, wireId), selfId)[wireId]
            ?.filter { it.mine }?.map { it.emoji }.orEmpty()
        val remove = already.contains(emoji)
        // Example: with a, b and c already mine, adding d sends nothing, but tapping b still sends
        // a removal.
        if (!remove && already.size >= 3) return@launch
        // The row is looked up by server id with no chat filter. isReply is true only for a found
        // incoming row, so a missing row counts as false.
        val isReply = repo.getMessageByServerMessageId(wireId)?.isOutgoing == false
        val eventId = try {
            client.sendReaction(peer, wireId, emoji, remove, isReply)
        } catch (e: Exception) {
            log("✗ reaction failed: ${e.message}")
            // A thrown error or a null event id ends the coroutine before anything is recorded.
            null
        } ?: return@launch
        // 送信したreactionを自分のevent列へ記録して表示を更新する
        val synthetic = MessageEvent(
            eventId = eventId, peerTorravikId = peer, targetMessageId = wireId, senderTorravikId = selfId,
            kind = "reaction", emoji = emoji, remove = remove,
            timestamp = System.currentTimeMillis(),
        )
        // The sent reaction is stored locally so the summary that showReactions rebuilds includes
        // it.
        repo.insertMessageEvent(synthetic)
        showReactions(peer, wireId)
    }
}

/**
 * The repository reads run on the calling thread, so callers invoke this from IO coroutines and
 * only the list updates go to Main.
 */
private fun TorravikAppViewModel.showReactions(peer: String, wireId: String) {
    val events = repository?.getMessageEventsFor(peer, wireId).orEmpty()
    val summary = MessageReactions.summarize(events, selfId)[wireId] ?: emptyList()
    val allChats = repository?.getAllChats().orEmpty()
    viewModelScope.launch(Dispatchers.Main) {
        chats.clear()
        chats.addAll(allChats)
        if (target != peer) return@launch
        val idx = chatItems.indexOfFirst { it is ChatItem.Text && it.serverMessageId == wireId }
        // The item is replaced with a copy so the list sees a change, and only the first row with
        // that wire id is updated.
        if (idx >= 0) chatItems[idx] = (chatItems[idx] as ChatItem.Text).copy(reactions = summary)
    }
}

fun TorravikAppViewModel.editMessage(messageId: UUID, text: String) {
    // Whitespace-only text is ignored, and the trimmed body is what gets compared, sent and
    // stored.
    val body = text.trim()
    if (body.isEmpty()) return
    val client = requireClient("editMessage") ?: return
    viewModelScope.launch(Dispatchers.IO) {
        val repo = repository ?: return@launch
        val message = repo.getMessageById(messageId) ?: return@launch
        // Editing is a no-op when the trimmed text equals the current body or canEditMessage
        // rejects the row.
        if (!canEditMessage(message) || body == message.body) return@launch
        val wireId = message.serverMessageId ?: return@launch
        val chat = repo.getChatById(message.chatId) ?: return@launch
        val peer = chat.peerTorravikId ?: return@launch
        val eventId = try { client.sendMessageEdit(peer, wireId, body) } catch (e: Exception) {
            log("✗ edit failed: ${e.message}")
            null
        } ?: return@launch
        // The edit event is stored before applyEdits runs, the same order applyMessageEvent uses
        // for incoming edits.
        repo.insertMessageEvent(MessageEvent(
            eventId = eventId, peerTorravikId = peer, targetMessageId = wireId, senderTorravikId = selfId,
            kind = "edit", text = body, timestamp = System.currentTimeMillis(),
        ))
        val edited = repo.applyEdits(message, selfId) ?: return@launch
        showEdit(peer, edited.id, edited.body ?: "")
    }
}

// 送信済みの自分のテキスト(転送以外)だけ、送信から24時間以内なら編集できる
fun canEditMessage(message: ChatMessage, nowMs: Long = System.currentTimeMillis()): Boolean =
    message.kind == "TEXT" && message.isOutgoing && message.forwardedOriginalMessageId == null &&
        message.serverMessageId != null && nowMs - message.timestamp < 24 * 60 * 60 * 1000L

/**
 * Matches the row by local UUID, not by wire id, and marks it edited. The chat list is refreshed
 * even when another chat is open.
 */
private fun TorravikAppViewModel.showEdit(peer: String, rowId: UUID, body: String) {
    val chatsSnapshot = repository?.getAllChats().orEmpty()
    viewModelScope.launch(Dispatchers.Main) {
        if (target == peer) {
            val idx = chatItems.indexOfFirst { it is ChatItem.Text && it.id == rowId }
            if (idx >= 0) chatItems[idx] = (chatItems[idx] as ChatItem.Text).copy(body = body, edited = true)
        }
        chats.clear()
        chats.addAll(chatsSnapshot)
    }
}
