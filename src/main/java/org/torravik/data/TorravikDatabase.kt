/*
 * Defines the encrypted Room database over five entities and hands out one shared instance.
 * Callers must run initEncryption before getDatabase: initEncryption creates or reuses a
 * DatabaseEncryptionManager and initializes it, and getDatabase uses that manager's support
 * factory to open the database. If the manager or its factory is missing, getDatabase throws. The
 * instance is built once under a lock and upgraded through the listed migrations, and
 * destroyInstance closes and clears it so the next getDatabase builds a new one.
 */
package org.torravik.data

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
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
import org.torravik.data.storage.DatabaseEncryptionManager

/**
 * If the entities or version change without a matching migration, Room falls back to destructive
 * migration and drops the stored data.
 */
@Database(
    entities = [Chat::class, ChatMessage::class, CallHistoryEntry::class, Contact::class, MessageEvent::class],
    version = 13,
    exportSchema = true
)
@TypeConverters(Converters::class)
abstract class TorravikDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun messageDao(): MessageDao
    abstract fun callHistoryDao(): CallHistoryDao
    abstract fun contactDao(): ContactDao
    abstract fun messageEventDao(): MessageEventDao

    companion object {
        /**
         * Volatile so threads that read INSTANCE without taking the lock see an instance that was
         * published under the lock.
         */
        @Volatile
        private var INSTANCE: TorravikDatabase? = null

        /**
         * Readable from outside but set only by initEncryption, and null until then.
         */
        var encryptionManager: DatabaseEncryptionManager? = null
            private set

        fun initEncryption(context: Context) {
            if (encryptionManager == null) {
                encryptionManager = DatabaseEncryptionManager(context)
            }
            // Runs on every call, including when the manager already existed.
            encryptionManager!!.initializeEncryption()
            Log.d("TorravikDatabase", "[initEncryption] Encryption initialized")
        }

        fun getDatabase(context: Context): TorravikDatabase {
            return INSTANCE ?: synchronized(this) {
                // A thread that waited on the lock takes the instance the first one built.
                INSTANCE?.let { return it }
                val manager = encryptionManager
                    ?: throw IllegalStateException("Encryption not initialized. Call initEncryption() first.")

                // A null factory stops the build here, so the database is never opened without
                // this open-helper factory.
                val supportFactory = manager.getSupportFactory()
                    ?: throw IllegalStateException("Cannot create SupportFactory. Check encryption setup.")

                // The application context keeps this long-lived singleton from holding on to a
                // shorter-lived context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    TorravikDatabase::class.java,
                    "torravik_database"
                )
                    .openHelperFactory(supportFactory)
                    .addMigrations(
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11,
                        MIGRATION_11_12,
                        MIGRATION_12_13
                    )
                    .fallbackToDestructiveMigration(true)
                    .build()
                INSTANCE = instance
                instance
            }
        }

        fun destroyInstance() {
            // The encryption manager is left in place, so a later getDatabase can rebuild without
            // calling initEncryption again.
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
