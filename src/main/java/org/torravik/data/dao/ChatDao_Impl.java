/*
 * Runs every query and update on the chats table for ChatDao, each against the shared
 * RoomDatabase. Two insert adapters share one binder and differ only in their conflict clause; a
 * third deletes by id. Reads turn rows into Chat objects through one converter that looks columns
 * up by name. Writes run through DBUtil.performBlocking with the write flags inside a transaction,
 * so the invalidation tracker sees them and the two flows re-run their queries. UUIDs go to and
 * from BLOB columns through UUIDUtil on both paths.
 */
package org.torravik.data.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.UUIDUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kotlinx.coroutines.flow.Flow;

import org.torravik.data.model.Chat;

/**
 * Implementation of ChatDao over the chats table. Every method except the two flows blocks the
 * calling thread until its statement finishes.
 */
public final class ChatDao_Impl implements ChatDao {
  /**
   * Every method runs through this database, which also supplies the invalidation signals the
   * flows react to.
   */
  private final RoomDatabase __db;

  /**
   * REPLACE adapter, shared by upsert and insert.
   */
  private final EntityInsertAdapter<Chat> __insertAdapterOfChat;

  /**
   * IGNORE adapter, used only by insertIfAbsent.
   */
  private final EntityInsertAdapter<Chat> __insertAdapterOfChat_1;

  /**
   * Its handle call deletes the row whose id equals the entity's id.
   */
  private final EntityDeleteOrUpdateAdapter<Chat> __deleteAdapterOfChat;

  public ChatDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfChat = new EntityInsertAdapter<Chat>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Used by upsert and insert: a chat with the same id is deleted and this row takes its
        // place.
        return "INSERT OR REPLACE INTO `chats` (`id`,`peerTorravikId`,`contactId`,`title`,`lastMessageAt`,`contactSuggested`,`createdAt`,`isMuted`,`unreadCount`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Chat entity) {
        __bindChat(statement, entity);
      }
    };
    this.__insertAdapterOfChat_1 = new EntityInsertAdapter<Chat>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Used by insertIfAbsent: a clash leaves the stored row and insertAndReturnId gives -1.
        return "INSERT OR IGNORE INTO `chats` (`id`,`peerTorravikId`,`contactId`,`title`,`lastMessageAt`,`contactSuggested`,`createdAt`,`isMuted`,`unreadCount`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Chat entity) {
        __bindChat(statement, entity);
      }
    };
    this.__deleteAdapterOfChat = new EntityDeleteOrUpdateAdapter<Chat>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `chats` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Chat entity) {
        // Only the id is bound, so deletion matches on id alone.
        statement.bindBlob(1, UUIDUtil.convertUUIDToByte(entity.getId()));
      }
    };
  }

  @Override
  public long upsert(@NonNull final Chat chat) {
    // The flags mean not read-only and inside a transaction. The result is the rowid SQLite gives
    // the written row; with REPLACE a clash removes the old row and inserts a new one, so the
    // rowid may change.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfChat.insertAndReturnId(_connection, chat);
    });
  }

  @Override
  public long insertIfAbsent(@NonNull final Chat chat) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfChat_1.insertAndReturnId(_connection, chat);
    });
  }

  @Override
  public long insert(@NonNull final Chat chat) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Uses the same REPLACE adapter as upsert, so the two behave identically.
      return __insertAdapterOfChat.insertAndReturnId(_connection, chat);
    });
  }

  @Override
  public void delete(@NonNull final Chat chat) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The count of deleted rows is discarded; deleting a chat that is not stored is not an
      // error.
      __deleteAdapterOfChat.handle(_connection, chat);
      return null;
    });
  }

  @Override
  @NonNull
  public Flow<List<Chat>> getAllChatsFlow() {
    // Same query and ordering as getAllChats.
    final String _sql = "SELECT * FROM chats ORDER BY lastMessageAt DESC";
    // Emits again whenever a write through this database touches the chats table.
    return FlowUtil.createFlow(__db, false, new String[] {"chats"}, (_connection) -> {
      // Runs again on each invalidation, so every emission is a fresh full list.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<Chat> _result = new ArrayList<Chat>();
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_orgTorravikDataModelChat(_stmt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  public List<Chat> getAllChats() {
    // Chats without a lastMessageAt (NULL) sort last under DESC.
    final String _sql = "SELECT * FROM chats ORDER BY lastMessageAt DESC";
    // The flags mean read-only and no transaction, unlike the writes.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final List<Chat> _result = new ArrayList<Chat>();
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_orgTorravikDataModelChat(_stmt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Chat getById(@NonNull final UUID id) {
    final String _sql = "SELECT * FROM chats WHERE id = ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The UUID becomes its 16-byte form and is compared byte for byte with the stored BLOB.
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(id));
        final Chat _result;
        // id is the primary key, so there is at most one row; no row gives null.
        if (_stmt.step()) {
          _result = __entityStatementConverter_orgTorravikDataModelChat(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Chat getByPeerTorravikId(@NonNull final String peerTorravikId) {
    // peerTorravikId is not unique in the schema and there is no ORDER BY, so when two chats share
    // a peer, which one comes back is not fixed.
    final String _sql = "SELECT * FROM chats WHERE peerTorravikId = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument binds NULL, and = NULL matches no row, so the result is then null.
        if (peerTorravikId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, peerTorravikId);
        }
        final Chat _result;
        if (_stmt.step()) {
          _result = __entityStatementConverter_orgTorravikDataModelChat(_stmt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void updateLastMessageAt(@NonNull final UUID chatId, final long timestamp) {
    final String _sql = "UPDATE chats SET lastMessageAt = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The value is overwritten without comparing it to the stored one, so an older timestamp
        // replaces a newer one.
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        // An id that matches no chat changes nothing and raises no error.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void updateTitle(@NonNull final UUID chatId, @NonNull final String title) {
    final String _sql = "UPDATE chats SET title = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null title is stored as NULL, which later sorts and searches like a chat with no
        // title.
        if (title == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, title);
        }
        _argIndex = 2;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void unlinkContact(@NonNull final UUID contactId) {
    // The chats table has no isKnownContact column: unlinking clears the link and puts the
    // peer's Torravik id back as the title.
    final String _sql = "UPDATE chats SET contactId = NULL, title = peerTorravikId WHERE contactId = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Every chat linked to this contact is updated, not only the first one.
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(contactId));
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void updateContactSuggested(@NonNull final UUID chatId, final boolean suggested) {
    final String _sql = "UPDATE chats SET contactSuggested = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Stored as 1 or 0, matching the converter, which treats any nonzero value as true.
        final int _tmp = suggested ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void updateMuted(@NonNull final UUID chatId, final boolean muted) {
    final String _sql = "UPDATE chats SET isMuted = ? WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Same 1 or 0 encoding as contactSuggested, which observeTotalUnread tests with isMuted =
        // 0.
        final int _tmp = muted ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public int clearUnread(@NonNull final UUID chatId) {
    // The != 0 guard leaves already-cleared rows untouched, so the returned count tells whether
    // anything changed: a chat at 5 gives 1 and ends at 0, a chat already at 0 gives 0.
    final String _sql = "UPDATE chats SET unreadCount = 0 WHERE id = ? AND unreadCount != 0";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _stmt.step();
        // Read inside the same transaction right after the UPDATE, so it counts this statement's
        // rows.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public int capUnread(@NonNull final UUID chatId, final int count) {
    // count is bound twice, at positions 1 and 3. With count 99, a chat at 150 drops to 99 and the
    // call returns 1; a chat at 40 is left alone and the call returns 0.
    final String _sql = "UPDATE chats SET unreadCount = ? WHERE id = ? AND unreadCount > ?";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, count);
        _argIndex = 2;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _argIndex = 3;
        _stmt.bindLong(_argIndex, count);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void incrementUnread(@NonNull final UUID chatId) {
    // The addition happens inside SQLite in one statement, so concurrent calls do not lose
    // increments the way a read, add and write in code could.
    final String _sql = "UPDATE chats SET unreadCount = unreadCount + 1 WHERE id = ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  @NonNull
  public Flow<Integer> observeTotalUnread() {
    // Counts chats, not messages: one chat with 7 unread adds 1, and muted chats add nothing.
    final String _sql = "SELECT COUNT(*) FROM chats WHERE unreadCount > 0 AND isMuted = 0";
    return FlowUtil.createFlow(__db, false, new String[] {"chats"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        // COUNT(*) always yields one row.
        if (_stmt.step()) {
          final Integer _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(0));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  public List<Chat> searchChats(@NonNull final String query) {
    // The argument goes inside the LIKE pattern unescaped, so any % or _ in it act as wildcards.
    // For ASCII letters SQLite's LIKE ignores case, so "ann" matches the title "Joanna"; chats
    // with a NULL title never match.
    final String _sql = "SELECT * FROM chats WHERE title LIKE '%' || ? || '%' ORDER BY lastMessageAt DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        final List<Chat> _result = new ArrayList<Chat>();
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_orgTorravikDataModelChat(_stmt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Binds positions 1 to 9 in the column order of both insert statements.
   */
  private static void __bindChat(@NonNull final SQLiteStatement statement,
      @NonNull final Chat entity) {
    // Not null-checked: id is the primary key and must be present.
    statement.bindBlob(1, UUIDUtil.convertUUIDToByte(entity.getId()));
    if (entity.getPeerTorravikId() == null) {
      statement.bindNull(2);
    } else {
      statement.bindText(2, entity.getPeerTorravikId());
    }
    if (entity.getContactId() == null) {
      statement.bindNull(3);
    } else {
      statement.bindBlob(3, UUIDUtil.convertUUIDToByte(entity.getContactId()));
    }
    if (entity.getTitle() == null) {
      statement.bindNull(4);
    } else {
      statement.bindText(4, entity.getTitle());
    }
    if (entity.getLastMessageAt() == null) {
      statement.bindNull(5);
    } else {
      statement.bindLong(5, entity.getLastMessageAt());
    }
    // Booleans become 1 or 0; the converter reads them back as != 0.
    final int _tmp = entity.getContactSuggested() ? 1 : 0;
    statement.bindLong(6, _tmp);
    statement.bindLong(7, entity.getCreatedAt());
    final int _tmp_1 = entity.isMuted() ? 1 : 0;
    statement.bindLong(8, _tmp_1);
    // The int unread count widens to long for binding.
    statement.bindLong(9, entity.getUnreadCount());
  }

  /**
   * Reads the current row by column name, so SELECT * works whatever order the table holds its
   * columns in (migrated tables have the added ones last).
   */
  @NonNull
  private static Chat __entityStatementConverter_orgTorravikDataModelChat(
      @NonNull final SQLiteStatement statement) {
    // Runs for every row, so each row pays for the nine lookups. A column missing from the result
    // throws, which would happen if a query selected fewer columns than SELECT *.
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
    final int _columnIndexOfPeerTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "peerTorravikId");
    final int _columnIndexOfContactId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "contactId");
    final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "title");
    final int _columnIndexOfLastMessageAt = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "lastMessageAt");
    final int _columnIndexOfContactSuggested = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "contactSuggested");
    final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "createdAt");
    final int _columnIndexOfIsMuted = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "isMuted");
    final int _columnIndexOfUnreadCount = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "unreadCount");
    // Read without a null check because the schema makes id NOT NULL.
    final UUID _tmpId = UUIDUtil.convertByteToUUID(statement.getBlob(_columnIndexOfId));
    final String _tmpPeerTorravikId;
    if (statement.isNull(_columnIndexOfPeerTorravikId)) {
      _tmpPeerTorravikId = null;
    } else {
      _tmpPeerTorravikId = statement.getText(_columnIndexOfPeerTorravikId);
    }
    final UUID _tmpContactId;
    if (statement.isNull(_columnIndexOfContactId)) {
      _tmpContactId = null;
    } else {
      _tmpContactId = UUIDUtil.convertByteToUUID(statement.getBlob(_columnIndexOfContactId));
    }
    final String _tmpTitle;
    if (statement.isNull(_columnIndexOfTitle)) {
      _tmpTitle = null;
    } else {
      _tmpTitle = statement.getText(_columnIndexOfTitle);
    }
    final Long _tmpLastMessageAt;
    if (statement.isNull(_columnIndexOfLastMessageAt)) {
      _tmpLastMessageAt = null;
    } else {
      _tmpLastMessageAt = statement.getLong(_columnIndexOfLastMessageAt);
    }
    // Any nonzero stored value reads as true, not only 1.
    final boolean _tmpContactSuggested = ((int) (statement.getLong(_columnIndexOfContactSuggested))) != 0;
    final long _tmpCreatedAt = statement.getLong(_columnIndexOfCreatedAt);
    final boolean _tmpIsMuted = ((int) (statement.getLong(_columnIndexOfIsMuted))) != 0;
    // The stored INTEGER is narrowed to int.
    final int _tmpUnreadCount = (int) (statement.getLong(_columnIndexOfUnreadCount));
    return new Chat(_tmpId,_tmpPeerTorravikId,_tmpContactId,_tmpTitle,_tmpLastMessageAt,_tmpContactSuggested,_tmpCreatedAt,_tmpIsMuted,_tmpUnreadCount);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed: UUID columns go through UUIDUtil and the rest map to built-in
    // types.
    return Collections.emptyList();
  }
}
