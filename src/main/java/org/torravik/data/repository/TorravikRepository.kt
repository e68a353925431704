package org.torravik.data.repository

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import org.torravik.data.dao.CallHistoryDao
import org.torravik.data.dao.ChatDao
import org.torravik.data.dao.ContactDao
import org.torravik.data.dao.MessageDao
import org.torravik.data.dao.MessageEventDao
import org.torravik.data.model.CallHistoryEntry
import org.torravik.data.model.Chat
import org.torravik.data.model.ChatMessage
import org.torravik.data.model.Contact
import org.torravik.data.model.MessageEvent

/**
 * Local data gateway over the DAOs. It keeps the chat title rule in one place:
 *
 * - A chat is linked to a contact when contacts.torravik_id == peer_torravik_id.
 * - Without a linked contact name the title is the Torravik id.
 *   Name rule: contact_name > torravik_id.
 */
class TorravikRepository(
  private val contactDao: ContactDao,
  private val chatDao: ChatDao,
  private val messageDao: MessageDao,
  private val callHistoryDao: CallHistoryDao,
  private val messageEventDao: MessageEventDao,
) {

  // ---- Contacts -----------------------------------------------------

  fun getAllContacts(): List<Contact> = contactDao.getAllContacts()

  fun getContactById(id: UUID): Contact? = contactDao.getById(id)

  fun getContactByTorravikId(torravikId: String): Contact? = contactDao.getByTorravikId(torravikId)

  fun searchContacts(query: String): List<Contact> = contactDao.searchContacts(query)

  fun createContact(contact: Contact): Long = contactDao.insert(contact)

  fun upsertContact(contact: Contact): Long = contactDao.upsert(contact)

  fun updateContact(contact: Contact) {
    contactDao.update(contact)
  }

  /**
   * After the contact is gone, chats keep their peer id, so resolveChatTitle yields the Torravik id.
   */
  fun deleteContact(contact: Contact) {
    contactDao.delete(contact)
    // Title falls back to torravik_id on read; drop the stale contact link.
    chatDao.unlinkContact(contact.id)
  }

  /** Link the chat with this contact's Torravik id to the contact. */
  fun linkChatsToContact(contact: Contact) {
    // No chat for this peer means there is nothing to link. When the contact has no display name,
    // the title falls back to its Torravik id.
    val chat = chatDao.getByPeerTorravikId(contact.torravikId) ?: return
    chatDao.upsert(
      chat.copy(
        contactId = contact.id,
        title = contact.displayName ?: contact.torravikId,
        contactSuggested = false,
      ),
    )
  }

  /** contact_name > torravik_id (with link verification). */
  fun resolveChatTitle(chat: Chat): String =
    chat.contactId?.let { getContactById(it) }?.displayName ?: chat.peerTorravikId

  // ---- Chats --------------------------------------------------------

  fun getAllChats(): List<Chat> = chatDao.getAllChats()

  fun searchChats(query: String): List<Chat> = chatDao.searchChats(query)

  fun getChatById(id: UUID): Chat? = chatDao.getById(id)

  /**
   * @Synchronized: several callers can look up and insert the chat for the
   * same peer at the same time; the lock keeps one conversation per torravik id.
   */
  @Synchronized
  fun findOrCreateChat(peerTorravikId: String): Chat {
    // The chat returned is the row as read before any contact sync or title update below.
    chatDao.getByPeerTorravikId(peerTorravikId)?.let { found ->
      syncContactToChat(found, peerTorravikId)
      // Keep the title consistent even if the caller forgets. The row is read again, since the
      // sync may have linked a contact.
      val title = resolveChatTitle(chatDao.getById(found.id) ?: found)
      // Writes only when the title differs, so repeated lookups cause no writes.
      if (found.title != title) chatDao.updateTitle(found.id, title)
      return found
    }
    val contact = getContactByTorravikId(peerTorravikId)
    val title = contact?.displayName ?: peerTorravikId
    val chat = Chat(peerTorravikId = peerTorravikId, contactId = contact?.id, title = title, contactSuggested = false)
    // Insert only if absent, then re-read so we return the canonical row.
    chatDao.insertIfAbsent(chat)
    // Re-reading returns the stored row when the insert was skipped because the peer already had a
    // chat. The in-memory chat is only a fallback if the re-read finds nothing.
    return chatDao.getByPeerTorravikId(peerTorravikId) ?: chat
  }

  /** Links the chat to an existing contact record with this Torravik id. */
  public fun syncContactToChatPublic(chat: Chat, peerTorravikId: String) = syncContactToChat(chat, peerTorravikId)

  /** Contact save -> existing chats with this peer immediately connect. */
  private fun syncContactToChat(chat: Chat, peerTorravikId: String) {
    val contact = getContactByTorravikId(peerTorravikId) ?: return
    // Already linked to this contact: no write, and the stored title is left as is.
    if (chat.contactId == contact.id) return
    chatDao.upsert(
      chat.copy(
        contactId = contact.id,
        title = contact.displayName ?: peerTorravikId,
        contactSuggested = false,
      ),
    )
  }

  /** Repair: chats without a contact get the matching contact_id + title. */
  fun syncChatsWithContacts() {
    // Chats that already have a contact are skipped, even if that contact's name has changed
    // since.
    chatDao.getAllChats().forEach { chat ->
      if (chat.contactId != null) return@forEach
      getContactByTorravikId(chat.peerTorravikId)?.let { contact ->
        chatDao.upsert(
          chat.copy(
            contactId = contact.id,
            title = contact.displayName ?: chat.peerTorravikId,
            contactSuggested = false,
          ),
        )
      }
    }
  }

  fun markContactSuggested(chatId: UUID, suggested: Boolean) =
    chatDao.updateContactSuggested(chatId, suggested)

  fun setMuted(chatId: UUID, muted: Boolean) =
    chatDao.updateMuted(chatId, muted)

  fun incrementUnread(chatId: UUID) = chatDao.incrementUnread(chatId)

  fun observeTotalUnread(): Flow<Int> = chatDao.observeTotalUnread()

  /** Badge count: unread chat messages + unseen missed calls. */
  suspend fun badgeCount(): Int =
    chatDao.observeTotalUnread().first() +
      callHistoryDao.getUnseenMissedCountFlow().first()

  /** @return true if the unread was actually cleared (there was some). */
  fun clearUnread(chatId: UUID): Boolean = chatDao.clearUnread(chatId) > 0

  /** True when the chat is linked to a known contact (no prompt needed). */
  fun chatHasLinkedContact(chat: Chat): Boolean = chat.contactId != null

  fun findChatByPeer(peerTorravikId: String): Chat? = chatDao.getByPeerTorravikId(peerTorravikId)

  /** Removes the chat with its messages, files and the peer's queued events. */
  fun deleteChat(chat: Chat) {
    // Messages go first while the chat row still exists: deleteMessages looks the chat up to find
    // the peer whose events it drops.
    deleteMessages(chat.id)
    messageEventDao.deleteByPeer(chat.peerTorravikId)
    chatDao.delete(chat)
  }

  // ---- Messages -----------------------------------------------------

  /**
   * Stores the message, bumps the chat's last_message_at and refreshes its
   * title.
   *
   * @return false when a message with the same server message id already
   *   exists and the message was not stored.
   */
  fun appendMessage(message: ChatMessage, chat: Chat): Boolean {
    // Dedup by the server message id only; identical content is normal and
    // must not be dropped.
    message.serverMessageId?.takeIf { it.isNotBlank() }?.let { wire ->
      if (messageDao.countByServerMessageId(wire) > 0) return false
    }
    // A blank server id counts as absent, so such messages are never deduplicated.
    chatDao.updateLastMessageAt(chat.id, message.timestamp)
    // Keep the title in line with the name rule.
    val title = resolveChatTitle(chat)
    // Compared against the caller's copy of the chat, so a stale copy can cause one extra title
    // write.
    if (chat.title != title) chatDao.updateTitle(chat.id, title)
    messageDao.insert(message)
    return true
  }

  /**
   * Returns at most limit rows, 100 unless the caller gives another limit.
   */
  fun getMessages(chatId: UUID, limit: Int = 100): List<ChatMessage> =
    messageDao.getByChatId(chatId, limit)

  fun getAllMessages(chatId: UUID): List<ChatMessage> =
    messageDao.getAllByChatId(chatId)

  /** Removes the chat's message rows AND any received media files on disk. */
  fun deleteMessages(chatId: UUID) {
    // File paths are read from the rows, so files must be unlinked before the rows are deleted.
    messageDao.getAllByChatId(chatId).forEach { unlinkFileIfAny(it) }
    messageDao.deleteByChatId(chatId)
    // Drop the peer's queued edit/receipt events too so peer-supplied bytes
    // don't live on after the chat was cleared.
    chatDao.getById(chatId)?.let { messageEventDao.deleteByPeer(it.peerTorravikId) }
  }

  /** Whether a chat still has any messages. */
  fun hasMessages(chatId: UUID): Boolean =
    messageDao.getByChatId(chatId, 1).isNotEmpty()

  /** Drop rows older than [before] + their files. */
  fun deleteMessagesBefore(chatId: UUID, before: Long) {
    // Paths are collected before the delete for the same reason as in deleteMessages.
    messageDao.getAllByChatIdBefore(chatId, before).forEach { unlinkFileIfAny(it) }
    messageDao.deleteByChatIdBefore(chatId, before)
    // Same hygiene, age-scoped: expired queue events die with their messages.
    chatDao.getById(chatId)?.let { messageEventDao.deleteByPeerBefore(it.peerTorravikId, before) }
  }

  /** Best-effort delete of a message's on-disk file. */
  private fun unlinkFileIfAny(message: ChatMessage?) {
    // A null message or null path does nothing. Delete failures and exceptions are swallowed, so
    // the row deletion that follows still runs.
    message?.filePath?.let { path ->
      try { val f = java.io.File(path); if (f.exists()) f.delete() } catch (_: Exception) { }
    }
  }

  /** File-transfer state update. */
  fun updateFileState(fileId: String, state: String) =
    messageDao.updateFileState(fileId, state)

  /** File completed: store the local path. */
  fun updateFileCompletion(fileId: String, localPath: String) =
    messageDao.updateFileCompletion(fileId, localPath)

  /** Find a message by file_id (transfer event -> DB record). */
  fun getMessageByFileId(fileId: String): ChatMessage? =
    messageDao.getByFileId(fileId)

  fun getMessageById(id: UUID): ChatMessage? = messageDao.getById(id)

  /** Find a message by server_msg_id. */
  fun getMessageByServerMessageId(serverMessageId: String): ChatMessage? =
    messageDao.getByServerMessageId(serverMessageId)

  /** Local User action: delete this instance only. */
  fun deleteMessageById(id: UUID) {
    // The row is read first because its file path and server id are gone once it is deleted.
    val m = messageDao.getById(id)
    unlinkFileIfAny(m)
    // Drop queued events targeting this message, keyed by the server id.
    m?.serverMessageId?.let { messageEventDao.deleteByTarget(it) }
    messageDao.deleteById(id)
  }

  /** Peer-initiated revoke: remove the chat-scoped target by wire id. */
  fun deleteMessageByWireId(chatId: UUID, wireId: String) {
    // Delete the chat-scoped target by wire id.
    unlinkFileIfAny(messageDao.getByWireIdInChat(chatId, wireId))
    // The wire id is also the key of queued events aimed at this message.
    messageDao.deleteByWireIdInChat(chatId, wireId)
    // Also drop any queued events targeting this id so they cannot leak bytes.
    messageEventDao.deleteByTarget(wireId)
  }

  /** Queue a message event. @return false when the insert returned -1. */
  fun insertMessageEvent(event: MessageEvent): Boolean =
    messageEventDao.insert(event) != -1L

  fun getMessageEvents(peerTorravikId: String): List<MessageEvent> =
    messageEventDao.getByPeer(peerTorravikId)

  /** Queued events aimed at one target under one peer. */
  fun getMessageEventsFor(peerTorravikId: String, targetMessageId: String): List<MessageEvent> =
    messageEventDao.getByTarget(targetMessageId).filter { it.peerTorravikId == peerTorravikId }

  /** Find a message by wire id within a chat. */
  fun getMessageByWireId(chatId: UUID, wireId: String): ChatMessage? =
    messageDao.getByWireIdInChat(chatId, wireId)

  /** Apply the newest accepted edit to a text message; null when nothing changed. */
  fun applyEdits(message: ChatMessage, selfId: String): ChatMessage? {
    // Only messages whose kind is exactly "TEXT" can carry edits.
    if (message.kind != "TEXT") return null
    if (message.forwardedOriginalMessageId != null) return null  // forwarded copy: not editable
    val serverId = message.serverMessageId ?: return null
    // Only the message's author may edit it. For outgoing messages that is selfId, so edit events
    // from any other sender are ignored.
    val author = if (message.isOutgoing) selfId else message.senderTorravikId
    // Accept an edit only if it was sent within 24h of the message.
    // The deadline is inclusive. Example: a message at 1_000 ms accepts edits stamped up to 1_000
    // + 86_400_000 = 86_401_000 ms.
    val deadline = message.timestamp + MessageEvent.EDIT_WINDOW_MS
    // Take the newest edit from this author within the window.
    val best = messageEventDao.getByTarget(serverId)
      .lastOrNull { it.kind == MessageEvent.KIND_EDIT && it.senderTorravikId == author && it.timestamp <= deadline && it.text != null }
      ?: return null
    // A message never edited counts its editedAt as Long.MIN_VALUE, so any accepted edit is newer.
    // An edit with the same timestamp as the stored one is rejected, so applying the same edit
    // twice returns null the second time.
    if (best.timestamp <= (message.editedAt ?: Long.MIN_VALUE)) return null  // not newer
    val plain = best.text ?: return null
    messageDao.updateEdit(message.id, plain, best.timestamp)
    return message.copy(body = plain, editedAt = best.timestamp)
  }

  /**
   * Queues a receipt and, if its target message already exists, resolves it
   * with that message's timestamp.
   */
  fun insertReceipt(event: MessageEvent): Boolean {
    // When the insert returns -1, nothing is resolved, so an event that was not stored never
    // deletes other receipts.
    if (!insertMessageEvent(event)) return false  // duplicate / error: nothing to resolve
    // Resolve only if the target already exists; otherwise it waits in the queue.
    messageDao.getByServerMessageId(event.targetMessageId)
      ?.let { resolveReceipt(event, it.timestamp) }
    return true
  }

  /** Resolves the queued, still unresolved receipts aimed at this message. */
  fun resolveReceipts(message: ChatMessage) {
    // A message without a server id cannot be the target of any queued receipt.
    val serverId = message.serverMessageId ?: return
    messageEventDao.getByTarget(serverId)
      .filter { it.kind == MessageEvent.KIND_RECEIPT && it.targetTimestamp == null }
      .forEach { resolveReceipt(it, message.timestamp) }
  }

  private fun resolveReceipt(
    event: MessageEvent,
    stampTs: Long,
  ) {
    // The event is resolved before the scan, so it already carries stampTs when it appears in
    // getByPeer. The eventId check keeps it from deleting itself.
    messageEventDao.resolve(event.eventId, stampTs)
    // Keep only the newest resolved receipt of the same sender and text for
    // this peer: drop this one if a newer exists, otherwise drop older ones.
    messageEventDao.getByPeer(event.peerTorravikId).forEach { other ->
      if (other.eventId != event.eventId
        && other.kind == MessageEvent.KIND_RECEIPT
        && other.senderTorravikId == event.senderTorravikId
        && other.text == event.text
      ) {
        // Receipts not yet resolved are skipped: they are neither compared nor deleted here.
        val otherTs = other.targetTimestamp ?: return@forEach
        // Strictly newer wins. On equal timestamps the other receipt is deleted and this one is
        // kept.
        if (otherTs > stampTs) {
          messageEventDao.deleteById(event.eventId)
          // This return leaves resolveReceipt entirely. Older duplicates deleted earlier in this
          // loop stay deleted.
          return
        }
        // The other receipt is older or the same age and would otherwise duplicate this one.
        messageEventDao.deleteById(other.eventId)
      }
    }
  }

  /**
   * The receipt target: the first incoming TEXT message with a server id
   * among the chat's 50 messages returned by the DAO.
   */
  fun newestReceiptTarget(chatId: UUID): ChatMessage? =
    messageDao.getByChatId(chatId, limit = 50)
      .firstOrNull { !it.isOutgoing && it.kind == "TEXT" && it.serverMessageId != null }

  /**
   * Caps the chat's unread count to the incoming messages newer than
   * [readUpTo]. @return true if the chat row was updated.
   */
  fun capUnreadAfterRead(chatId: UUID, readUpTo: Long): Boolean {
    // Counts only incoming messages strictly newer than readUpTo. That count becomes the upper
    // bound for the unread counter.
    val newer = messageDao.countIncomingAfter(chatId, readUpTo)
    // capUnread reports changed rows. Zero means the count was already at or below the cap, or the
    // chat is absent.
    return chatDao.capUnread(chatId, newer) > 0
  }

  /**
   * Clears the pending flag of the message with this id.
   * @return the message's chat id, or null if nothing was pending.
   */
  fun markAccepted(messageId: String): UUID? {
    // Zero rows changed means the message was absent or already accepted. The chat is then looked
    // up through the same id as a server message id.
    if (messageDao.clearPending(messageId) == 0) return null
    return messageDao.getByServerMessageId(messageId)?.chatId
  }

  fun observeAllContacts(): Flow<List<Contact>> = contactDao.getAllContactsFlow()

  fun observeAllChats(): Flow<List<Chat>> = chatDao.getAllChatsFlow()

  /** Live message feed for a chat. */
  fun observeMessages(chatId: UUID): Flow<List<ChatMessage>> =
    messageDao.getByChatIdFlow(chatId)

  /** Chat list preview: the newest message regardless of kind. */
  fun getLastMessage(chatId: UUID): ChatMessage? =
    messageDao.getLastMessage(chatId)

  // ---- Call history ------------------------------------------------

  /** Append a call to the history. */
  fun appendCallHistory(entry: CallHistoryEntry) = callHistoryDao.insert(entry)

  /** Live feed backing the Calls screen. */
  fun observeCallHistory(): Flow<List<CallHistoryEntry>> = callHistoryDao.getAllFlow()

  /** Live count of unseen missed calls. */
  fun observeUnseenMissedCallCount(): Flow<Int> = callHistoryDao.getUnseenMissedCountFlow()

  /** Mark every call-history entry seen. */
  fun markAllCallHistorySeen() = callHistoryDao.markAllSeen()

  /** Delete one call-history row. */
  fun deleteCallHistoryEntry(id: UUID) = callHistoryDao.deleteById(id)

  /** Wipe the whole call history. */
  fun clearCallHistory() = callHistoryDao.clear()
}
