/*
 * Tracks live status for direct chats: the peer's typing and presence, acceptance of sent
 * messages, delivery and read receipts, and the user's own typing signals. Client callbacks write
 * typingPeers and peerPresence on the main dispatcher, and peerHeaderLine reads them to build the
 * header text. Acceptances and incoming receipts update the repository, then refreshDeliveryMarks
 * recomputes marks for outgoing items in chatItems when that chat is the open target. Outgoing
 * receipts are batched per peer behind a delayed job. Outgoing typing signals are throttled and
 * stopped after idle time, with per-peer jobs kept in maps so a new event cancels or reuses the
 * pending one.
 */
package org.torravik

import androidx.lifecycle.viewModelScope
import com.torravik.sdk.TorravikClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.torravik.data.DeliveryMark
import org.torravik.data.PeerActivityText
import org.torravik.data.ReceiptWatermarks
import org.torravik.data.model.MessageEvent
import org.torravik.ui.chats.ChatItem

/**
 * At 3.5 s this stays below the 6 s TYPING_TIMEOUT_MS applied here to incoming typing, so repeated
 * resends fall inside that window.
 */
private const val TYPING_RESEND_MS = 3_500L
private const val TYPING_IDLE_MS = 5_000L
private const val TYPING_TIMEOUT_MS = 6_000L
private const val PRESENCE_REFRESH_MS = 60_000L
private const val RECEIPT_DELAY_MS = 2_000L
/**
 * When the set reaches this size it is cleared entirely rather than trimmed.
 */
private const val ACCEPTED_BEFORE_STORED_MAX = 256

/**
 * Presence and typing updates hop to Main, where peerPresence and typingPeers are also changed
 * elsewhere. Example: lastSeenSec 1700 is stored as 1_700_000 ms.
 */
internal fun TorravikAppViewModel.subscribeChatStatus(client: TorravikClient) {
    client.onMessageSent = { messageId ->
        onMessageAccepted(messageId)
    }
    // The server gives last_seen in seconds; peerPresence keeps milliseconds.
    client.onPresence = { peer, online, lastSeenSec ->
        viewModelScope.launch(Dispatchers.Main) {
            peerPresence[peer] = PeerPresence(online, lastSeenSec * 1000)
        }
    }
    client.onDirectTyping = { peer, typing ->
        viewModelScope.launch(Dispatchers.Main) {
            setPeerTyping(peer, typing)
        }
    }
}

/**
 * Any earlier expiry timer is cancelled first, so an old timer cannot remove a fresher indicator.
 * A typing peer is also marked online with lastSeenMs 0.
 */
private fun TorravikAppViewModel.setPeerTyping(peer: String, typing: Boolean) {
    typingExpiryJobs.remove(peer)?.cancel()
    if (!typing) {
        typingPeers.remove(peer)
        return
    }
    typingPeers[peer] = true
    peerPresence[peer] = PeerPresence(online = true, lastSeenMs = 0L)
    // Drop the typing indicator if the peer sends no further typing update in time.
    typingExpiryJobs[peer] = viewModelScope.launch(Dispatchers.Main) {
        delay(TYPING_TIMEOUT_MS)
        typingPeers.remove(peer)
        typingExpiryJobs.remove(peer)
    }
}

/**
 * An arriving message ends the peer's typing indicator and marks the peer online.
 */
internal fun TorravikAppViewModel.peerMessageArrived(peer: String) {
    viewModelScope.launch(Dispatchers.Main) {
        setPeerTyping(peer, false)
        peerPresence[peer] = PeerPresence(online = true, lastSeenMs = 0L)
    }
}

/**
 * Returns null when neither typing nor presence is known; otherwise PeerActivityText builds the
 * line.
 */
internal fun TorravikAppViewModel.peerHeaderLine(peer: String): String? {
    val typing = typingPeers.containsKey(peer)
    val presence = peerPresence[peer]
    if (!typing && presence == null) return null
    return PeerActivityText.line(typing, presence?.online == true, presence?.lastSeenMs)
}

internal fun TorravikAppViewModel.onMessageAccepted(messageId: String) {
    viewModelScope.launch(Dispatchers.IO) {
        val repo = repository ?: return@launch
        // The id is added to the set before the second lookup. This closes the gap where the
        // message is stored between the two lookups. If it is still missing, settleEarlyAcceptance
        // completes the acceptance later.
        if (repo.getMessageByServerMessageId(messageId) == null) {
            // The acceptance may arrive before the message is stored; remember it and check again.
            if (acceptedBeforeStored.size >= ACCEPTED_BEFORE_STORED_MAX) acceptedBeforeStored.clear()
            acceptedBeforeStored.add(messageId)
            if (repo.getMessageByServerMessageId(messageId) == null) return@launch
            // Removing the id here stops settleEarlyAcceptance from marking the same message a
            // second time.
            acceptedBeforeStored.remove(messageId)
        }
        val chatId = repo.markAccepted(messageId) ?: return@launch
        refreshDeliveryMarks(chatId)
    }
}

internal fun TorravikAppViewModel.settleEarlyAcceptance(messageId: String?) {
    // This proceeds only if this call removed the id, so each early acceptance is settled at most
    // once.
    if (messageId == null || !acceptedBeforeStored.remove(messageId)) return
    val repo = repository ?: return
    val chatId = repo.markAccepted(messageId) ?: return
    refreshDeliveryMarks(chatId)
}

/**
 * Repository reads run on the calling thread; only the UI update runs on Main. Only the newest 200
 * messages are looked up, so older items keep their current mark.
 */
internal fun TorravikAppViewModel.refreshDeliveryMarks(chatId: UUID) {
    val repo = repository ?: return
    val chat = repo.getChatById(chatId) ?: return
    val watermarks = ReceiptWatermarks.from(repo.getMessageEvents(chat.peerTorravikId), chat.peerTorravikId)
    val messages = repo.getMessages(chatId, 200)
    val outgoingById = messages.filter { it.isOutgoing }.associateBy { it.id }
    val readReceiptsEnabled = this.readReceiptsEnabled
    viewModelScope.launch(Dispatchers.Main) {
        // The chat may have been closed while the data was loading.
        if (target != chat.peerTorravikId) return@launch
        for (i in chatItems.indices) {
            val item = chatItems[i]
            when (item) {
                is ChatItem.Text -> {
                    val msg = outgoingById[item.id] ?: continue
                    val mark = watermarks.mark(msg.timestamp, msg.pendingSince != null, readReceiptsEnabled)
                    // Items are replaced only when the mark actually changed.
                    if (mark != item.deliveryMark) chatItems[i] = item.copy(deliveryMark = mark)
                }
                is ChatItem.FileNotif -> {
                    val msg = outgoingById[item.id] ?: continue
                    // File notices never pass a pending flag, and fileMark drops every mark except
                    // DELIVERED and READ.
                    val mark = fileMark(watermarks.mark(msg.timestamp, false, readReceiptsEnabled))
                    if (mark != item.deliveryMark) chatItems[i] = item.copy(deliveryMark = mark)
                }
            }
        }
    }
}

// File notices only show delivered and read marks.
internal fun fileMark(mark: DeliveryMark): DeliveryMark? =
    if (mark != DeliveryMark.DELIVERED && mark != DeliveryMark.READ) null else mark

internal fun TorravikAppViewModel.applyReceipt(record: MessageEvent, isSelf: Boolean) {
    val repo = repository ?: return
    // A false result from insertReceipt stops processing, so nothing is refreshed for that
    // receipt.
    if (!repo.insertReceipt(record)) return
    val chat = repo.findChatByPeer(record.peerTorravikId) ?: return
    // A receipt from the peer only updates delivery marks. The user's own read receipt caps the
    // chat's unread count and reloads the chat list if anything changed.
    if (!isSelf) {
        refreshDeliveryMarks(chat.id)
        return
    }
    val readUpTo = ReceiptWatermarks.from(repo.getMessageEvents(chat.peerTorravikId), selfId).readUpTo
    if (record.text == "read" && readUpTo != null && repo.capUnreadAfterRead(chat.id, readUpTo)) {
        val freshChats = repo.getAllChats()
        viewModelScope.launch(Dispatchers.Main) {
            chats.clear()
            chats.addAll(freshChats)
        }
    }
}

internal fun TorravikAppViewModel.scheduleReceipt(peer: String, read: Boolean) {
    viewModelScope.launch(Dispatchers.Main) {
        // Flags are combined with OR, so a delivered-only request cannot downgrade a pending read.
        // Example: calls with read=true and then read=false within 2 s send one "read" receipt.
        receiptWantsRead[peer] = (receiptWantsRead[peer] == true) || read
        // A pending receipt for this peer will pick up the updated read flag.
        if (receiptJobs.containsKey(peer)) return@launch
        receiptJobs[peer] = viewModelScope.launch(Dispatchers.Main) {
            delay(RECEIPT_DELAY_MS)
            receiptJobs.remove(peer)
            val wantsRead = receiptWantsRead.remove(peer) == true
            // readReceiptsEnabled is checked when the job fires, not when the receipt was
            // scheduled.
            val allowRead = wantsRead && readReceiptsEnabled
            viewModelScope.launch(Dispatchers.IO) { flushReceipt(peer, allowRead) }
        }
    }
}

private fun TorravikAppViewModel.flushReceipt(peer: String, read: Boolean) {
    val repo = repository ?: return
    val currentClient = _client ?: return
    val chat = repo.findChatByPeer(peer) ?: return
    val newest = repo.newestReceiptTarget(chat.id) ?: return
    val refId = newest.serverMessageId ?: return
    val status = if (read) "read" else "delivered"
    val watermarks = ReceiptWatermarks.from(repo.getMessageEvents(peer), selfId)
    val watermark = if (read) watermarks.readUpTo else watermarks.deliveredUpTo
    // This skips sending when an earlier receipt of the same status already covers the newest
    // target.
    if (watermark != null && newest.timestamp <= watermark) return
    val id = try {
        currentClient.sendReceipt(peer, refId, status)
    } catch (_: Exception) {
        null
    } ?: return
    // Storing the user's own receipt moves the watermark forward, which suppresses duplicates on
    // later flushes.
    repo.insertReceipt(
        MessageEvent(
            eventId = id,
            peerTorravikId = peer,
            targetMessageId = refId,
            senderTorravikId = selfId,
            kind = "receipt",
            text = status,
            timestamp = System.currentTimeMillis(),
        ),
    )
}

internal fun TorravikAppViewModel.chatOnScreen(peer: String) {
    scheduleReceipt(peer, read = true)
    viewModelScope.launch(Dispatchers.Main) {
        // A single presence poll is shared by all chats. Opening a chat replaces any poll still
        // running for the previous peer.
        presenceJob?.cancel()
        presenceJob = viewModelScope.launch(Dispatchers.Main) {
            while (isActive) {
                _client?.queryPresence(peer)
                delay(PRESENCE_REFRESH_MS)
            }
        }
    }
}

/**
 * Ends the presence poll and sends a typing stop if a start was sent.
 */
internal fun TorravikAppViewModel.chatOffScreen(peer: String) {
    viewModelScope.launch(Dispatchers.Main) {
        presenceJob?.cancel()
        presenceJob = null
    }
    stopTyping(peer)
}

internal fun TorravikAppViewModel.userTyped(text: String, peer: String) {
    if (peer.isEmpty()) return
    if (text.isEmpty()) {
        stopTyping(peer)
        return
    }
    val now = System.currentTimeMillis()
    val lastSent = typingSentAt[peer]
    // Example: keystrokes at 0, 2000 and 4000 ms send typing at 0 and 4000 only.
    if (lastSent == null || now - lastSent >= TYPING_RESEND_MS) {
        val c = _client
        if (c != null && c.sendDirectTyping(peer, true)) {
            // The time is recorded only after a successful send, so a failed send is retried on
            // the next keystroke.
            typingSentAt[peer] = now
        }
    }
    // Each keystroke restarts the idle timer.
    typingStopJobs.remove(peer)?.cancel()
    // Send a stop signal once the user has been idle for a while.
    typingStopJobs[peer] = viewModelScope.launch(Dispatchers.Main) {
        delay(TYPING_IDLE_MS)
        typingStopJobs.remove(peer)
        stopTyping(peer)
    }
}

internal fun TorravikAppViewModel.stopTyping(peer: String) {
    typingStopJobs.remove(peer)?.cancel()
    // A stop signal goes out only if a start was recorded for this peer.
    if (typingSentAt.remove(peer) != null) {
        _client?.sendDirectTyping(peer, false)
    }
}
