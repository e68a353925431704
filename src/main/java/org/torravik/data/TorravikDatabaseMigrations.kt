/*
 * Defines the Room Migration objects that step the database schema from version 2 up to 13, one
 * version per object. Room picks the chain from the installed version to the current one and calls
 * each migrate in ascending order on the same SupportSQLiteDatabase. Each step can therefore rely
 * on the tables and columns its predecessors created. Every step after 2->3 adds columns to chats,
 * chat_messages, contacts or message_events, or creates the call_history and message_events
 * tables.
 */
package org.torravik.data

import android.util.Log
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// ── Migrations ────────────────────────────────────────────────────────────────
// Migrations are additive (ALTER TABLE / CREATE TABLE IF NOT EXISTS) so
// existing user data is preserved across upgrades.

internal val MIGRATION_2_3 = object : Migration(2, 3) {
    // Runs no SQL and only writes a warning, so a database at version 2 reaches version 3 with its
    // schema unchanged.
    override fun migrate(db: SupportSQLiteDatabase) {
        Log.w("TorravikDatabase", "[Migration 2->3] SQLCipher migration — destructive fallback enabled")
    }
}

internal val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Log.d("TorravikDatabase", "[Migration 3->4] Adding contactSuggested column to chats")
        // SQLite requires a DEFAULT when adding a NOT NULL column to a table that may already hold
        // rows, so every existing chat gets 0 here.
        db.execSQL("ALTER TABLE chats ADD COLUMN contactSuggested INTEGER NOT NULL DEFAULT 0")
    }
}

internal val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Log.d("TorravikDatabase", "[Migration 4->5] Adding isMuted column to chats")
        db.execSQL("ALTER TABLE chats ADD COLUMN isMuted INTEGER NOT NULL DEFAULT 0")
    }
}

internal val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Log.d("TorravikDatabase", "[Migration 5->6] Creating call_history table")
        // IF NOT EXISTS makes the step harmless if the table is already present. Room checks the
        // resulting table against the entity afterwards, so names, types, nullability and the
        // primary key here must match the CallHistoryEntry entity.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `call_history` (
                `id` BLOB NOT NULL,
                `peerTorravikId` TEXT NOT NULL,
                `kind` TEXT NOT NULL,
                `isOutgoing` INTEGER NOT NULL,
                `timestamp` INTEGER NOT NULL,
                `duration` INTEGER NOT NULL,
                `status` TEXT NOT NULL,
                `isSeen` INTEGER NOT NULL,
                PRIMARY KEY(`id`)
            )
            """.trimIndent()
        )
    }
}

internal val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Log.d("TorravikDatabase", "[Migration 6->7] Adding serverMessageId column to chat_messages")
        // The column is nullable with no default, so every message stored before this step reads
        // back with a null serverMessageId.
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN serverMessageId TEXT")
    }
}

internal val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        Log.d("TorravikDatabase", "[Migration 7->8] Adding forwarded-message columns to chat_messages")
        // SQLite's ALTER TABLE adds one column per statement, hence three separate calls; all
        // three are nullable, so existing rows get null.
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN forwardedOriginalMessageId TEXT")
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN forwardedOriginalSenderId TEXT")
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN forwardedOriginalSenderName TEXT")
    }
}

internal val MIGRATION_8_9 = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE chats ADD COLUMN unreadCount INTEGER NOT NULL DEFAULT 0")
    }
}

internal val MIGRATION_9_10 = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN forwardedBatchId TEXT")
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN forwardedOriginalTimestamp INTEGER")
    }
}

internal val MIGRATION_10_11 = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Both columns are nullable INTEGERs with no default, so contacts present before this step
        // hold null in each until written.
        db.execSQL("ALTER TABLE contacts ADD COLUMN syncUpdatedAt INTEGER")
        db.execSQL("ALTER TABLE contacts ADD COLUMN syncPending INTEGER")
    }
}

// Edit/reaction events: `editedAt` on the message (null = unedited) and the
// message_events table with its lookup indices.
val MIGRATION_11_12 = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN editedAt INTEGER")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `message_events` (`eventId` TEXT NOT NULL, " +
                "`peerTorravikId` TEXT NOT NULL, `targetMessageId` TEXT NOT NULL, " +
                "`senderTorravikId` TEXT NOT NULL, `kind` TEXT NOT NULL, `text` TEXT, " +
                "`emoji` TEXT, `remove` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, " +
                "PRIMARY KEY(`eventId`))"
        )
        // The names use Room's default index_<table>_<column> form, so they match what Room
        // generates for an entity index on that column.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_events_targetMessageId` ON `message_events` (`targetMessageId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_events_peerTorravikId` ON `message_events` (`peerTorravikId`)")
    }
}

// Adds `pendingSince` (epoch ms) to chat_messages and `targetTimestamp`
// to message_events.
val MIGRATION_12_13 = object : Migration(12, 13) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Both columns are nullable, so existing messages and events get null; targetTimestamp is
        // later set per event by MessageEventDao.resolve.
        db.execSQL("ALTER TABLE chat_messages ADD COLUMN pendingSince INTEGER")
        db.execSQL("ALTER TABLE message_events ADD COLUMN targetTimestamp INTEGER")
    }
}
