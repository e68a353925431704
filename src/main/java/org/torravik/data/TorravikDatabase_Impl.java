/*
 * Room's runtime uses this subclass of TorravikDatabase as the concrete database:
 * createOpenDelegate supplies the schema version and identity hash, the SQL that builds a fresh
 * database, the table drops, and the check that an existing file matches the schema.
 * createInvalidationTracker names the five tables whose writes wake observers, and the DAO flows
 * depend on it. Each DAO accessor builds its DAO once, on first call, and passes this database to
 * it. The table and column names declared here must agree with the SQL inside the DAOs, because
 * their row readers look columns up by name and throw when one is missing.
 */
package org.torravik.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import org.torravik.data.dao.CallHistoryDao;
import org.torravik.data.dao.CallHistoryDao_Impl;
import org.torravik.data.dao.ChatDao;
import org.torravik.data.dao.ChatDao_Impl;
import org.torravik.data.dao.ContactDao;
import org.torravik.data.dao.ContactDao_Impl;
import org.torravik.data.dao.MessageDao;
import org.torravik.data.dao.MessageDao_Impl;
import org.torravik.data.dao.MessageEventDao;
import org.torravik.data.dao.MessageEventDao_Impl;

/**
 * The database class Room.databaseBuilder looks up by name. It creates and validates the five
 * tables of version 13 and hands out one instance of each DAO.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class TorravikDatabase_Impl extends TorravikDatabase {
  // Written once, inside the lock in chatDao(), and read without the lock on the fast path;
  // volatile makes the fully built DAO visible to threads that never take the lock.
  private volatile ChatDao _chatDao;

  // Same once-only pattern as _chatDao, filled by messageDao().
  private volatile MessageDao _messageDao;

  // Same once-only pattern, filled by callHistoryDao().
  private volatile CallHistoryDao _callHistoryDao;

  // Same once-only pattern, filled by contactDao().
  private volatile ContactDao _contactDao;

  // Same once-only pattern, filled by messageEventDao().
  private volatile MessageEventDao _messageEventDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Both hash arguments carry one string, and createAllTables writes that same string into
    // room_master_table, so a database built here passes Room's hash check on the next open.
    // Changing the schema without changing this value in both places lets an old file open against
    // new code.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(13, "a6b487a98b8be3cdcce3f1f5812af668", "a6b487a98b8be3cdcce3f1f5812af668") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The schema at version 13, equal to what MIGRATION_2_3..MIGRATION_12_13 produce (migrated
        // tables hold their added columns last, which validation does not check).
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `chats` (`id` BLOB NOT NULL, `peerTorravikId` TEXT NOT NULL, `contactId` BLOB, `title` TEXT, `lastMessageAt` INTEGER, `contactSuggested` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `isMuted` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // chatId has no foreign key to chats, so the database removes no messages when a chat row
        // is deleted; any cleanup has to happen in code.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `chat_messages` (`id` BLOB NOT NULL, `chatId` BLOB NOT NULL, `kind` TEXT NOT NULL, `senderTorravikId` TEXT NOT NULL, `isOutgoing` INTEGER NOT NULL, `body` TEXT, `fileName` TEXT, `fileSize` INTEGER, `filePath` TEXT, `fileId` TEXT, `fileState` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `serverMessageId` TEXT, `forwardedOriginalMessageId` TEXT, `forwardedOriginalSenderId` TEXT, `forwardedOriginalSenderName` TEXT, `forwardedBatchId` TEXT, `forwardedOriginalTimestamp` INTEGER, `editedAt` INTEGER, `pendingSince` INTEGER, PRIMARY KEY(`id`))");
        // call_history has no index, and peerTorravikId is only NOT NULL, so several rows may
        // share a peer.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `call_history` (`id` BLOB NOT NULL, `peerTorravikId` TEXT NOT NULL, `kind` TEXT NOT NULL, `isOutgoing` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `status` TEXT NOT NULL, `isSeen` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // torravikId carries no UNIQUE constraint, so the schema allows two contacts with the same
        // id text; only the BLOB id is a key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `contacts` (`id` BLOB NOT NULL, `torravikId` TEXT NOT NULL, `givenName` TEXT, `familyName` TEXT, `middleName` TEXT, `organizationName` TEXT, `jobTitle` TEXT, `phoneNumbers` TEXT, `emailAddresses` TEXT, `notes` TEXT, `avatarData` BLOB, `cnIdentifier` TEXT, `createdAt` INTEGER NOT NULL, `syncUpdatedAt` INTEGER, `syncPending` INTEGER, PRIMARY KEY(`id`))");
        // Unlike the other four tables, the key here is the TEXT eventId, not a UUID BLOB.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `message_events` (`eventId` TEXT NOT NULL, `peerTorravikId` TEXT NOT NULL, `targetMessageId` TEXT NOT NULL, `senderTorravikId` TEXT NOT NULL, `kind` TEXT NOT NULL, `text` TEXT, `emoji` TEXT, `remove` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `targetTimestamp` INTEGER, PRIMARY KEY(`eventId`))");
        // These index names must match, character for character, the TableInfo.Index entries built
        // in onValidateSchema, or every later open fails validation.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_message_events_targetMessageId` ON `message_events` (`targetMessageId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_message_events_peerTorravikId` ON `message_events` (`peerTorravikId`)");
        // room_master_table is not one of the five entity tables, so dropAllTables leaves it in
        // place.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps exactly one row, so building the tables again
        // overwrites the stored hash rather than adding a second row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a6b487a98b8be3cdcce3f1f5812af668')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // No table has a foreign key, so the drop order does not matter; each table's indices go
        // with it.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `chats`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `chat_messages`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `call_history`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `contacts`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `message_events`");
      }

      // Nothing runs after a fresh build, so every table starts empty.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking on each connection Room opens; without it the flows in the DAOs
        // would not emit again after writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before any migration step; the shadow-table map in createInvalidationTracker is
        // empty, so this schema declares no FTS tables whose triggers would be found.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // Nothing is repaired after migrating; onValidateSchema is what checks the result.
      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Tables are checked in a fixed order and the first mismatch returns false with the expected
      // and found layouts, so Room refuses to open; only when all five match does it return true.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Column names, affinities, nullability and primary keys must match, and so must the
        // indices. The entities declare no default values, so the DEFAULT 0 of migrated columns
        // passes.
        final Map<String, TableInfo.Column> _columnsChats = new HashMap<String, TableInfo.Column>(9);
        // Arguments are name, type affinity, NOT NULL flag, position in the primary key (1 for the
        // sole key column, 0 for the rest), default value, and origin; a null default means any
        // default in the live table is not compared.
        _columnsChats.put("id", new TableInfo.Column("id", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("peerTorravikId", new TableInfo.Column("peerTorravikId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("contactId", new TableInfo.Column("contactId", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("lastMessageAt", new TableInfo.Column("lastMessageAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("contactSuggested", new TableInfo.Column("contactSuggested", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("isMuted", new TableInfo.Column("isMuted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChats.put("unreadCount", new TableInfo.Column("unreadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets are still compared, so an index added to chats outside this schema makes the
        // tables unequal.
        final Set<TableInfo.ForeignKey> _foreignKeysChats = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesChats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChats = new TableInfo("chats", _columnsChats, _foreignKeysChats, _indicesChats);
        // Reads the live table's columns, foreign keys and indices from the connection; a missing
        // table yields no columns and so fails the comparison.
        final TableInfo _existingChats = TableInfo.read(connection, "chats");
        if (!_infoChats.equals(_existingChats)) {
          // The message names both the table and the entity class, followed by both layouts, so a
          // failure shows which columns differ.
          return new RoomOpenDelegate.ValidationResult(false, "chats(org.torravik.data.model.Chat).\n"
              + " Expected:\n" + _infoChats + "\n"
              + " Found:\n" + _existingChats);
        }
        // Sized to the twenty columns declared in createAllTables for chat_messages.
        final Map<String, TableInfo.Column> _columnsChatMessages = new HashMap<String, TableInfo.Column>(20);
        _columnsChatMessages.put("id", new TableInfo.Column("id", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("chatId", new TableInfo.Column("chatId", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("senderTorravikId", new TableInfo.Column("senderTorravikId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("isOutgoing", new TableInfo.Column("isOutgoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("filePath", new TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("fileId", new TableInfo.Column("fileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("fileState", new TableInfo.Column("fileState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("serverMessageId", new TableInfo.Column("serverMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("forwardedOriginalMessageId", new TableInfo.Column("forwardedOriginalMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("forwardedOriginalSenderId", new TableInfo.Column("forwardedOriginalSenderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("forwardedOriginalSenderName", new TableInfo.Column("forwardedOriginalSenderName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("forwardedBatchId", new TableInfo.Column("forwardedBatchId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("forwardedOriginalTimestamp", new TableInfo.Column("forwardedOriginalTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("editedAt", new TableInfo.Column("editedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("pendingSince", new TableInfo.Column("pendingSince", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysChatMessages = new HashSet<TableInfo.ForeignKey>(0);
        // No indices are expected, so chat_messages must also have none on disk.
        final Set<TableInfo.Index> _indicesChatMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatMessages = new TableInfo("chat_messages", _columnsChatMessages, _foreignKeysChatMessages, _indicesChatMessages);
        final TableInfo _existingChatMessages = TableInfo.read(connection, "chat_messages");
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          return new RoomOpenDelegate.ValidationResult(false, "chat_messages(org.torravik.data.model.ChatMessage).\n"
              + " Expected:\n" + _infoChatMessages + "\n"
              + " Found:\n" + _existingChatMessages);
        }
        // Eight columns, matching the call_history CREATE statement.
        final Map<String, TableInfo.Column> _columnsCallHistory = new HashMap<String, TableInfo.Column>(8);
        _columnsCallHistory.put("id", new TableInfo.Column("id", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("peerTorravikId", new TableInfo.Column("peerTorravikId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("isOutgoing", new TableInfo.Column("isOutgoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCallHistory.put("isSeen", new TableInfo.Column("isSeen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysCallHistory = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesCallHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCallHistory = new TableInfo("call_history", _columnsCallHistory, _foreignKeysCallHistory, _indicesCallHistory);
        final TableInfo _existingCallHistory = TableInfo.read(connection, "call_history");
        if (!_infoCallHistory.equals(_existingCallHistory)) {
          return new RoomOpenDelegate.ValidationResult(false, "call_history(org.torravik.data.model.CallHistoryEntry).\n"
              + " Expected:\n" + _infoCallHistory + "\n"
              + " Found:\n" + _existingCallHistory);
        }
        // Fifteen columns, matching the contacts CREATE statement; avatarData is the only nullable
        // BLOB apart from the key.
        final Map<String, TableInfo.Column> _columnsContacts = new HashMap<String, TableInfo.Column>(15);
        _columnsContacts.put("id", new TableInfo.Column("id", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("torravikId", new TableInfo.Column("torravikId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("givenName", new TableInfo.Column("givenName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("familyName", new TableInfo.Column("familyName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("middleName", new TableInfo.Column("middleName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("organizationName", new TableInfo.Column("organizationName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("jobTitle", new TableInfo.Column("jobTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("phoneNumbers", new TableInfo.Column("phoneNumbers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("emailAddresses", new TableInfo.Column("emailAddresses", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("avatarData", new TableInfo.Column("avatarData", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("cnIdentifier", new TableInfo.Column("cnIdentifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("syncUpdatedAt", new TableInfo.Column("syncUpdatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContacts.put("syncPending", new TableInfo.Column("syncPending", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysContacts = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesContacts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContacts = new TableInfo("contacts", _columnsContacts, _foreignKeysContacts, _indicesContacts);
        final TableInfo _existingContacts = TableInfo.read(connection, "contacts");
        if (!_infoContacts.equals(_existingContacts)) {
          return new RoomOpenDelegate.ValidationResult(false, "contacts(org.torravik.data.model.Contact).\n"
              + " Expected:\n" + _infoContacts + "\n"
              + " Found:\n" + _existingContacts);
        }
        // Ten columns; eventId is TEXT with primary key position 1.
        final Map<String, TableInfo.Column> _columnsMessageEvents = new HashMap<String, TableInfo.Column>(10);
        _columnsMessageEvents.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageEvents.put("peerTorravikId", new TableInfo.Column("peerTorravikId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageEvents.put("targetMessageId", new TableInfo.Column("targetMessageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageEvents.put("senderTorravikId", new TableInfo.Column("senderTorravikId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageEvents.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageEvents.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageEvents.put("emoji", new TableInfo.Column("emoji", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageEvents.put("remove", new TableInfo.Column("remove", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageEvents.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMessageEvents.put("targetTimestamp", new TableInfo.Column("targetTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysMessageEvents = new HashSet<TableInfo.ForeignKey>(0);
        // Two entries, one for each CREATE INDEX in createAllTables.
        final Set<TableInfo.Index> _indicesMessageEvents = new HashSet<TableInfo.Index>(2);
        // Arguments are name, unique flag (false), indexed columns and their sort orders; both
        // indices are single-column and ascending.
        _indicesMessageEvents.add(new TableInfo.Index("index_message_events_targetMessageId", false, Arrays.asList("targetMessageId"), Arrays.asList("ASC")));
        _indicesMessageEvents.add(new TableInfo.Index("index_message_events_peerTorravikId", false, Arrays.asList("peerTorravikId"), Arrays.asList("ASC")));
        final TableInfo _infoMessageEvents = new TableInfo("message_events", _columnsMessageEvents, _foreignKeysMessageEvents, _indicesMessageEvents);
        final TableInfo _existingMessageEvents = TableInfo.read(connection, "message_events");
        if (!_infoMessageEvents.equals(_existingMessageEvents)) {
          return new RoomOpenDelegate.ValidationResult(false, "message_events(org.torravik.data.model.MessageEvent).\n"
              + " Expected:\n" + _infoMessageEvents + "\n"
              + " Found:\n" + _existingMessageEvents);
        }
        // Reached only when all five tables matched.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: there are no FTS shadow tables and no views to translate to base
    // tables.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only writes to the tables named here wake observers; a table added to the schema but left
    // off this list would never trigger a flow.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "chats", "chat_messages", "call_history", "contacts", "message_events");
  }

  @Override
  public void clearAllTables() {
    // The false says there are no foreign keys, so rows can be removed from the listed tables in
    // any order; room_master_table is not listed and keeps its hash.
    super.performClear(false, "chats", "chat_messages", "call_history", "contacts", "message_events");
  }

  @Override
  @NonNull
  protected Map<KClass<?>, List<KClass<?>>> getRequiredTypeConverterClasses() {
    // Keyed by each DAO interface; Room uses it to check that every converter a DAO names was
    // supplied to the builder. ChatDao_Impl reports an empty list.
    final Map<KClass<?>, List<KClass<?>>> _typeConvertersMap = new HashMap<KClass<?>, List<KClass<?>>>();
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(ChatDao.class), __kotlinClasses(ChatDao_Impl.getRequiredConverters()));
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(MessageDao.class), __kotlinClasses(MessageDao_Impl.getRequiredConverters()));
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(CallHistoryDao.class), __kotlinClasses(CallHistoryDao_Impl.getRequiredConverters()));
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(ContactDao.class), __kotlinClasses(ContactDao_Impl.getRequiredConverters()));
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(MessageEventDao.class), __kotlinClasses(MessageEventDao_Impl.getRequiredConverters()));
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<KClass<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
    // Empty: no auto-migration needs a spec class.
    final Set<KClass<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<KClass<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> createAutoMigrations(
      @NonNull final Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
    // Empty, so every upgrade path to version 13 must come from migrations handed to the builder.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ChatDao chatDao() {
    // Fast path without the lock once the DAO exists. The second null check inside the lock stops
    // two threads that both saw null from each building a DAO, so every caller gets the same
    // instance.
    if (_chatDao != null) {
      return _chatDao;
    } else {
      synchronized(this) {
        if(_chatDao == null) {
          _chatDao = new ChatDao_Impl(this);
        }
        return _chatDao;
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    // Same double-checked pattern as chatDao().
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public CallHistoryDao callHistoryDao() {
    // Same double-checked pattern as chatDao().
    if (_callHistoryDao != null) {
      return _callHistoryDao;
    } else {
      synchronized(this) {
        if(_callHistoryDao == null) {
          _callHistoryDao = new CallHistoryDao_Impl(this);
        }
        return _callHistoryDao;
      }
    }
  }

  @Override
  public ContactDao contactDao() {
    // Same double-checked pattern as chatDao().
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }

  @Override
  public MessageEventDao messageEventDao() {
    // Same double-checked pattern as chatDao().
    if (_messageEventDao != null) {
      return _messageEventDao;
    } else {
      synchronized(this) {
        if(_messageEventDao == null) {
          _messageEventDao = new MessageEventDao_Impl(this);
        }
        return _messageEventDao;
      }
    }
  }

  @NonNull
  private static List<KClass<?>> __kotlinClasses(@NonNull final List<Class<?>> classes) {
    // Pre-sized to the input, and the loop keeps the input order; an empty list gives an empty
    // result.
    final List<KClass<?>> _result = new ArrayList<KClass<?>>(classes.size());
    for (Class<?> _class : classes) {
      _result.add(JvmClassMappingKt.getKotlinClass(_class));
    }
    return _result;
  }
}

