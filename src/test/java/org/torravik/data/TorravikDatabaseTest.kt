/*
 * Writes database files the way older app versions left them, using plain SQLiteDatabase at the
 * path TorravikDatabase opens, then opens them through initEncryption and getDatabase. A version 3
 * file must keep its rows and gain the later columns and tables with their defaults, while a
 * version 1 file ends up empty. The call history DAO's replace and mark-seen rules are also
 * checked.
 */
package org.torravik.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.torravik.data.model.CallHistoryEntry
import org.torravik.data.model.CallHistoryStatus
import org.torravik.data.model.MessageEvent

/** Opening and upgrading the encrypted database. */
@RunWith(RobolectricTestRunner::class)
class TorravikDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun close() = TorravikDatabase.destroyInstance()

    private fun open(): TorravikDatabase {
        TorravikDatabase.initEncryption(context)
        return TorravikDatabase.getDatabase(context)
    }

    /**
     * Suspending DAO calls run on Dispatchers.IO while the test thread blocks.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Lays out a UUID as 16 big-endian bytes, most significant half first, which is the BLOB form
     * in which the DAOs find rows by UUID.
     */
    private fun blob(id: UUID): ByteArray =
        ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array()

    /** Writes a database file of [version] with [sql] run in it, as an older app left it. */
    private fun oldDatabase(version: Int, vararg sql: String) {
        // The databases directory may not exist yet in a fresh app, so it is created first.
        val file = context.getDatabasePath("torravik_database").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            sql.forEach { db.execSQL(it) }
            // Setting version writes SQLite's user_version, which Room reads to decide which
            // migrations run.
            db.version = version
        }
    }

    @Test
    fun migratesAVersion3DatabaseKeepingItsRows() {
        val chatId = UUID.randomUUID()
        val messageId = UUID.randomUUID()
        val contactId = UUID.randomUUID()
        // Version 3's schema has only chats, chat_messages and contacts, without the columns and
        // tables checked below.
        oldDatabase(
            3,
            "CREATE TABLE `chats` (`id` BLOB NOT NULL, `peerTorravikId` TEXT NOT NULL, `contactId` BLOB, `title` TEXT, " +
                "`lastMessageAt` INTEGER, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `chat_messages` (`id` BLOB NOT NULL, `chatId` BLOB NOT NULL, `kind` TEXT NOT NULL, " +
                "`senderTorravikId` TEXT NOT NULL, `isOutgoing` INTEGER NOT NULL, `body` TEXT, `fileName` TEXT, `fileSize` INTEGER, " +
                "`filePath` TEXT, `fileId` TEXT, `fileState` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `contacts` (`id` BLOB NOT NULL, `torravikId` TEXT NOT NULL, `givenName` TEXT, `familyName` TEXT, " +
                "`middleName` TEXT, `organizationName` TEXT, `jobTitle` TEXT, `phoneNumbers` TEXT, `emailAddresses` TEXT, " +
                "`notes` TEXT, `avatarData` BLOB, `cnIdentifier` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "INSERT INTO chats VALUES (x'${hex(blob(chatId))}', 'ana', x'${hex(blob(contactId))}', 'Ana', 50, 1)",
            "INSERT INTO chat_messages VALUES (x'${hex(blob(messageId))}', x'${hex(blob(chatId))}', 'TEXT', 'ana', 0, 'old', " +
                "NULL, NULL, NULL, NULL, 'IDLE', 50)",
            "INSERT INTO contacts (id, torravikId, givenName, createdAt) VALUES (x'${hex(blob(contactId))}', 'ana', 'Ana', 1)",
        )

        val db = open()
        io {
            val chat = db.chatDao().getById(chatId)!!
            assertEquals(listOf("ana", "Ana"), listOf(chat.peerTorravikId, chat.title))
            // Columns added after version 3 read their defaults: not suggested, not muted and no
            // unread messages.
            assertEquals(listOf(false, false, 0), listOf(chat.contactSuggested, chat.isMuted, chat.unreadCount))
            val message = db.messageDao().getById(messageId)!!
            assertEquals("old", message.body)
            assertNull(message.serverMessageId)
            assertNull(message.editedAt)
            val contact = db.contactDao().getByTorravikId("ana")!!
            assertEquals(contactId, contact.id)
            // syncPending stays null on a migrated contact, not false.
            assertNull(contact.syncPending)
            // The tables added since version 3 are there.
            db.callHistoryDao().insert(CallHistoryEntry(peerTorravikId = "ana", kind = "audio", isOutgoing = true,
                timestamp = 1, status = CallHistoryStatus.COMPLETED))
            assertEquals(1, db.callHistoryDao().getAllFlow().first().size)
            assertTrue(db.messageEventDao().insert(MessageEvent(eventId = "e", peerTorravikId = "ana",
                targetMessageId = "m", senderTorravikId = "ana", kind = "edit", timestamp = 1)) > 0)
        }
    }

    @Test
    fun aVersion1DatabaseHasNoMigrationAndStartsEmpty() {
        oldDatabase(1, "CREATE TABLE `chats` (`id` BLOB NOT NULL PRIMARY KEY, `peer` TEXT)", "INSERT INTO chats VALUES (x'00', 'ana')")
        val db = open()
        io { assertTrue(db.chatDao().getAllChats().isEmpty()) }
    }

    @Test
    fun callHistoryReplacesAnEntryByIdAndMarksOnlyMissedCallsSeen() {
        val dao = open().callHistoryDao()
        val missed = CallHistoryEntry(peerTorravikId = "ana", kind = "audio", isOutgoing = false, timestamp = 1,
            status = CallHistoryStatus.MISSED)
        val declined = CallHistoryEntry(peerTorravikId = "ana", kind = "audio", isOutgoing = false, timestamp = 2,
            status = CallHistoryStatus.DECLINED, isSeen = false)
        // missed is inserted twice with the same id; the second insert, with duration 5, replaces
        // the first rather than adding a row.
        io {
            dao.insert(missed)
            dao.insert(declined)
            dao.insert(missed.copy(duration = 5))
            dao.markAllSeen()
            val rows = dao.getAllFlow().first()
            // The list is newest first, so declined at 2 precedes missed at 1; markAllSeen set
            // missed seen but left declined unseen.
            assertEquals(listOf(declined.id to false, missed.id to true), rows.map { it.id to it.isSeen })
            assertEquals(5L, rows.last().duration)
        }
    }

    /**
     * Gives two lowercase hex digits per byte for the x'..' literals: the byte -1 gives ff and 10
     * gives 0a.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
