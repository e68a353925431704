/*
 * Exercises TorravikRepository over the real database, opened for each test and destroyed after
 * it. It covers contacts linked to chats, messages deduplicated by server id, edit and receipt
 * events resolved against their target messages, unread counts and call history feeding the badge,
 * and deletes that reach files and events.
 */
package org.torravik.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.torravik.data.model.CallHistoryEntry
import org.torravik.data.model.CallHistoryStatus
import org.torravik.data.model.Chat
import org.torravik.data.model.ChatMessage
import org.torravik.data.model.Contact
import org.torravik.data.model.MessageEvent
import org.torravik.data.repository.TorravikRepository

/** The repository over the real Room database, opened the way the app opens it. */
@RunWith(RobolectricTestRunner::class)
class TorravikRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var repo: TorravikRepository

    @Before
    fun open() {
        TorravikDatabase.initEncryption(context)
        val db = TorravikDatabase.getDatabase(context)
        repo = TorravikRepository(db.contactDao(), db.chatDao(), db.messageDao(), db.callHistoryDao(), db.messageEventDao())
    }

    @After
    fun close() = TorravikDatabase.destroyInstance()

    // Room refuses the main thread; the app calls the repository on Dispatchers.IO.
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Incoming messages are sent by the chat's peer and outgoing ones by me, the selfId used by
     * the edit checks.
     */
    private fun text(chat: Chat, serverId: String?, at: Long, outgoing: Boolean = false, body: String = "hi") =
        ChatMessage(chatId = chat.id, kind = "TEXT", senderTorravikId = if (outgoing) "me" else chat.peerTorravikId,
            isOutgoing = outgoing, body = body, timestamp = at, serverMessageId = serverId)

    @Test
    fun contactsAndChatsRoundTripAndLink() = io {
        val ana = Contact(torravikId = "ana", givenName = "Ana", familyName = "Lima", phoneNumbers = "1|2", avatarData = byteArrayOf(1, 2))
        repo.upsertContact(ana)
        val stored = repo.getContactByTorravikId("ana")!!
        // The avatar is compared separately because a data class compares ByteArray fields by
        // identity, not by content.
        assertEquals(ana.copy(avatarData = null), stored.copy(avatarData = null))
        assertEquals(listOf<Byte>(1, 2), stored.avatarData!!.toList())

        // A new chat takes the contact's name; an unknown peer keeps its id.
        val chat = repo.findOrCreateChat("ana")
        assertEquals(ana.id, chat.contactId)
        // The title joins the given and family names.
        assertEquals("Ana Lima", repo.getChatById(chat.id)!!.resolvedTitle)
        assertEquals(chat.id, repo.findOrCreateChat("ana").id)
        assertEquals("bo", repo.findOrCreateChat("bo").resolvedTitle)

        // Deleting the contact unlinks its chat and puts the id back as the title.
        repo.deleteContact(stored)
        assertNull(repo.getContactById(ana.id))
        val unlinked = repo.findChatByPeer("ana")!!
        assertNull(unlinked.contactId)
        assertEquals("ana", unlinked.title)
    }

    @Test
    fun appendMessageDeduplicatesByServerId() = io {
        val chat = repo.findOrCreateChat("ana")
        assertTrue(repo.appendMessage(text(chat, "w1", 10), chat))
        // The same server id w1 is refused, and the stored copy keeps its first timestamp of 10.
        assertFalse(repo.appendMessage(text(chat, "w1", 20), chat))
        // No or blank server ids are never taken for duplicates.
        assertTrue(repo.appendMessage(text(chat, "", 30), chat))
        assertTrue(repo.appendMessage(text(chat, "", 40), chat))
        assertTrue(repo.appendMessage(text(chat, null, 50), chat))

        // Messages come newest first, and lastMessageAt follows the newest appended message, 50.
        assertEquals(listOf(50L, 40L, 30L, 10L), repo.getMessages(chat.id).map { it.timestamp })
        assertEquals(50L, repo.getChatById(chat.id)!!.lastMessageAt)
        assertEquals(10L, repo.getMessageByServerMessageId("w1")!!.timestamp)

        // The server's acceptance clears the pending marker once.
        repo.appendMessage(text(chat, "w2", 60, outgoing = true).copy(pendingSince = 60), chat)
        assertEquals(chat.id, repo.markAccepted("w2"))
        // The second call finds nothing pending and returns null instead of the chat id.
        assertNull(repo.markAccepted("w2"))
        assertNull(repo.getMessageByServerMessageId("w2")!!.pendingSince)
    }

    @Test
    fun applyEditsTakesTheAuthorsNewestEditInsideTheWindow() = io {
        val chat = repo.findOrCreateChat("ana")
        val msg = text(chat, "w1", 1_000, body = "draft")
        repo.appendMessage(msg, chat)
        fun edit(id: String, sender: String, at: Long, body: String) = repo.insertMessageEvent(
            MessageEvent(eventId = id, peerTorravikId = "ana", targetMessageId = "w1", senderTorravikId = sender,
                kind = MessageEvent.KIND_EDIT, text = body, timestamp = at))

        edit("e1", "ana", 2_000, "first")
        edit("e2", "ana", 3_000, "second")
        edit("e3", "mallory", 4_000, "not the author")
        // e4 falls one millisecond past EDIT_WINDOW_MS after the message's 1,000, so it is outside
        // the window.
        edit("e4", "ana", 1_000 + MessageEvent.EDIT_WINDOW_MS + 1, "too late")
        // A repeated event id is refused, so its edit at 5,000 never competes.
        assertFalse(edit("e1", "ana", 5_000, "same event id again"))

        // Of the remaining edits only ana's count, as author of this incoming message; e2 at 3,000
        // is the newest, so its text is written and returned.
        val edited = repo.applyEdits(msg, selfId = "me")!!
        assertEquals("second", edited.body)
        assertEquals(3_000L, edited.editedAt)
        assertEquals("second", repo.getMessageById(msg.id)!!.body)
        // Already applied: nothing newer.
        assertNull(repo.applyEdits(repo.getMessageById(msg.id)!!, selfId = "me"))
        // Outgoing messages accept only our own edits.
        val mine = text(chat, "w2", 1_000, outgoing = true)
        repo.appendMessage(mine, chat)
        repo.insertMessageEvent(MessageEvent(eventId = "e5", peerTorravikId = "ana", targetMessageId = "w2",
            senderTorravikId = "ana", kind = MessageEvent.KIND_EDIT, text = "hijack", timestamp = 2_000))
        assertNull(repo.applyEdits(mine, selfId = "me"))
    }

    @Test
    fun receiptsResolveToTheNewestAndMoveTheWatermarks() = io {
        val chat = repo.findOrCreateChat("ana")
        fun receipt(id: String, target: String, status: String, at: Long) = repo.insertReceipt(
            MessageEvent(eventId = id, peerTorravikId = "ana", targetMessageId = target, senderTorravikId = "ana",
                kind = MessageEvent.KIND_RECEIPT, text = status, timestamp = at))
        repo.appendMessage(text(chat, "m1", 100, outgoing = true), chat)
        repo.appendMessage(text(chat, "m2", 200, outgoing = true), chat)

        // insertReceipt returns true for every receipt here, including those later collapsed away.
        assertTrue(receipt("r1", "m1", ReceiptStatus.READ, 1))
        assertTrue(receipt("r2", "m2", ReceiptStatus.READ, 2))
        // An older read receipt arriving late is dropped in favour of the newer one.
        assertTrue(receipt("r0", "m1", ReceiptStatus.READ, 3))
        // A receipt for a message not stored yet waits unresolved, then resolves when it arrives.
        assertTrue(receipt("r3", "m3", ReceiptStatus.DELIVERED, 4))
        val m3 = text(chat, "m3", 300, outgoing = true)
        repo.appendMessage(m3, chat)
        repo.resolveReceipts(m3)

        val events = repo.getMessageEvents("ana")
        // Only the newest READ receipt remains: r2 on m2, whose targetTimestamp comes from its
        // message's 200, while r1 and r0 point at the older m1 and are gone. r3 gained 300 once m3
        // was stored and resolved.
        assertEquals(setOf("r2" to 200L, "r3" to 300L), events.map { it.eventId to it.targetTimestamp }.toSet())
        val marks = ReceiptWatermarks.from(events, "ana")
        // A message at 100 lies under the read mark of 200, one at 300 reaches only the delivered
        // mark, and a pending one stays PENDING.
        assertEquals(DeliveryMark.READ, marks.mark(100, pending = false, showRead = true))
        assertEquals(DeliveryMark.DELIVERED, marks.mark(300, pending = false, showRead = true))
        assertEquals(DeliveryMark.PENDING, marks.mark(400, pending = true, showRead = true))
    }

    @Test
    fun unreadCountsAndCallHistoryMakeTheBadge() = io {
        val ana = repo.findOrCreateChat("ana")
        val bo = repo.findOrCreateChat("bo")
        repeat(3) { repo.incrementUnread(ana.id) }
        repo.incrementUnread(bo.id)
        repo.setMuted(bo.id, true)
        // Muting bo keeps its count out of the total.
        assertEquals(1, repo.observeTotalUnread().first())

        repo.appendCallHistory(CallHistoryEntry(peerTorravikId = "ana", kind = "audio", isOutgoing = false, timestamp = 5, status = CallHistoryStatus.MISSED))
        repo.appendCallHistory(CallHistoryEntry(peerTorravikId = "bo", kind = "video", isOutgoing = true, timestamp = 6, duration = 42_000, status = CallHistoryStatus.COMPLETED))
        assertEquals(listOf(CallHistoryStatus.COMPLETED, CallHistoryStatus.MISSED), repo.observeCallHistory().first().map { it.status })
        // The badge adds ana's missed call to the unread total; the completed outgoing call adds
        // nothing.
        assertEquals(2, repo.badgeCount())

        // Two incoming messages newer than the read point: the counter is capped to 2.
        listOf(10L, 20L, 30L).forEach { repo.appendMessage(text(ana, "a$it", it), ana) }
        // Only the messages at 20 and 30 are newer than 10, so the cap is 2 and the call reports
        // that it lowered the counter.
        assertTrue(repo.capUnreadAfterRead(ana.id, readUpTo = 10))
        assertEquals(2, repo.getChatById(ana.id)!!.unreadCount)
        // From 0 all three messages are newer, which does not lower the 2, so nothing changes.
        assertFalse(repo.capUnreadAfterRead(ana.id, readUpTo = 0))

        repo.markAllCallHistorySeen()
        assertTrue(repo.clearUnread(ana.id))
        // The count is already zero, so the second clear reports no change.
        assertFalse(repo.clearUnread(ana.id))
        assertEquals(0, repo.badgeCount())
        val first = repo.observeCallHistory().first().first()
        repo.deleteCallHistoryEntry(first.id)
        assertEquals(1, repo.observeCallHistory().first().size)
        repo.clearCallHistory()
        assertTrue(repo.observeCallHistory().first().isEmpty())
    }

    @Test
    fun deletesRemoveMessagesFilesAndEvents() = io {
        val chat = repo.findOrCreateChat("ana")
        val file = File(context.filesDir, "photo.jpg").apply { writeText("x") }
        // The file message points at a real file on disk, so deleting the chat can be seen to
        // remove it.
        repo.appendMessage(text(chat, "w1", 10).copy(kind = "FILE", fileId = "f1", filePath = file.path), chat)
        repo.insertMessageEvent(MessageEvent(eventId = "e1", peerTorravikId = "ana", targetMessageId = "w1",
            senderTorravikId = "ana", kind = MessageEvent.KIND_REACTION, emoji = "👍", timestamp = 11))
        // File state is looked up by file id, not by server id.
        repo.updateFileState("f1", "DONE")
        assertEquals("DONE", repo.getMessageByFileId("f1")!!.fileState)
        // A peer's revoke finds its target by server id or file id.
        repo.appendMessage(text(chat, "w2", 12), chat)
        repo.deleteMessageByWireId(chat.id, "w2")
        assertNull(repo.getMessageByServerMessageId("w2"))

        // Deleting the chat also removes its file on disk, its messages, the peer's events and the
        // chat row itself.
        repo.deleteChat(repo.getChatById(chat.id)!!)
        assertFalse(file.exists())
        assertFalse(repo.hasMessages(chat.id))
        assertTrue(repo.getMessageEvents("ana").isEmpty())
        assertNull(repo.findChatByPeer("ana"))
    }
}
