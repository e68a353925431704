/*
 * Stores events that point at a target message in the message_events table and reads them back by
 * target or by peer. Every method blocks its caller: inserts, updates and deletes run as write
 * transactions, and the two queries run read-only, each returning a new list in ascending
 * timestamp order. An event can be inserted with no targetTimestamp, and resolve fills it in later
 * by eventId. Deletes come at several widths: by target while keeping rows of kind 'receipt', by
 * single eventId, by peer in full, or by peer before a cutoff.
 */
package org.torravik.data.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.torravik.data.model.MessageEvent;

public final class MessageEventDao_Impl implements MessageEventDao {
  /**
   * Database each method opens a connection on; no other state carries over between calls.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insert.
   */
  private final EntityInsertAdapter<MessageEvent> __insertAdapterOfMessageEvent;

  public MessageEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfMessageEvent = new EntityInsertAdapter<MessageEvent>() {
      @Override
      protected @NonNull String createQuery() {
        // IGNORE skips a new row that breaks a primary-key or unique constraint and keeps the
        // stored row. Nothing is overwritten, so a second insert of a conflicting event leaves the
        // first copy as it was.
        return "INSERT OR IGNORE INTO `message_events` (`eventId`,`peerTorravikId`,`targetMessageId`,`senderTorravikId`,`kind`,`text`,`emoji`,`remove`,`timestamp`,`targetTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MessageEvent entity) {
        // Each text field is bound as NULL when absent, so all ten placeholders get a value, in
        // the column order of the query.
        if (entity.getEventId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getEventId());
        }
        if (entity.getPeerTorravikId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPeerTorravikId());
        }
        if (entity.getTargetMessageId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTargetMessageId());
        }
        if (entity.getSenderTorravikId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getSenderTorravikId());
        }
        if (entity.getKind() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getKind());
        }
        if (entity.getText() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getText());
        }
        if (entity.getEmoji() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getEmoji());
        }
        // The remove flag is stored as 1 or 0 and read back as true for any nonzero value.
        final int _tmp = entity.getRemove() ? 1 : 0;
        statement.bindLong(8, _tmp);
        statement.bindLong(9, entity.getTimestamp());
        // targetTimestamp stays NULL until resolve writes it; the Long is unboxed and bound only
        // when it is present.
        if (entity.getTargetTimestamp() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getTargetTimestamp());
        }
      }
    };
  }

  @Override
  public long insert(final MessageEvent event) {
    if (event == null) throw new NullPointerException();
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfMessageEvent.insertAndReturnId(_connection, event);
    });
  }

  @Override
  public List<MessageEvent> getByTarget(final String targetMessageId) {
    // Oldest first: events stamped 30, 10 and 20 come back as 10, 20, 30. Equal timestamps have no
    // fixed order.
    final String _sql = "SELECT * FROM message_events WHERE targetMessageId = ? ORDER BY timestamp";
    // Read-only and outside a transaction. The whole list is built before the statement closes, so
    // the returned list does not depend on the connection.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null targetMessageId is bound as NULL, and because NULL equals nothing in SQL, the
        // list comes back empty.
        if (targetMessageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, targetMessageId);
        }
        // Column positions are found by name once per call; a missing column throws here instead
        // of misreading a row.
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfPeerTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerTorravikId");
        final int _columnIndexOfTargetMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetMessageId");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfEmoji = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emoji");
        final int _columnIndexOfRemove = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remove");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfTargetTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetTimestamp");
        final List<MessageEvent> _result = new ArrayList<MessageEvent>();
        while (_stmt.step()) {
          final MessageEvent _item;
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final String _tmpPeerTorravikId;
          if (_stmt.isNull(_columnIndexOfPeerTorravikId)) {
            _tmpPeerTorravikId = null;
          } else {
            _tmpPeerTorravikId = _stmt.getText(_columnIndexOfPeerTorravikId);
          }
          final String _tmpTargetMessageId;
          if (_stmt.isNull(_columnIndexOfTargetMessageId)) {
            _tmpTargetMessageId = null;
          } else {
            _tmpTargetMessageId = _stmt.getText(_columnIndexOfTargetMessageId);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpText;
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null;
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText);
          }
          final String _tmpEmoji;
          if (_stmt.isNull(_columnIndexOfEmoji)) {
            _tmpEmoji = null;
          } else {
            _tmpEmoji = _stmt.getText(_columnIndexOfEmoji);
          }
          final boolean _tmpRemove;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfRemove));
          _tmpRemove = _tmp != 0;
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final Long _tmpTargetTimestamp;
          // A NULL here means resolve has not yet stored a timestamp for the event; it maps to a
          // null Long, not to 0.
          if (_stmt.isNull(_columnIndexOfTargetTimestamp)) {
            _tmpTargetTimestamp = null;
          } else {
            _tmpTargetTimestamp = _stmt.getLong(_columnIndexOfTargetTimestamp);
          }
          _item = new MessageEvent(_tmpEventId,_tmpPeerTorravikId,_tmpTargetMessageId,_tmpSenderTorravikId,_tmpKind,_tmpText,_tmpEmoji,_tmpRemove,_tmpTimestamp,_tmpTargetTimestamp);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally frees the statement even when building an event throws.
        _stmt.close();
      }
    });
  }

  @Override
  public List<MessageEvent> getByPeer(final String peerTorravikId) {
    final String _sql = "SELECT * FROM message_events WHERE peerTorravikId = ? ORDER BY timestamp";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null peerTorravikId matches no rows and gives an empty list.
        if (peerTorravikId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, peerTorravikId);
        }
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfPeerTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerTorravikId");
        final int _columnIndexOfTargetMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetMessageId");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "text");
        final int _columnIndexOfEmoji = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emoji");
        final int _columnIndexOfRemove = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remove");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfTargetTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "targetTimestamp");
        final List<MessageEvent> _result = new ArrayList<MessageEvent>();
        while (_stmt.step()) {
          final MessageEvent _item;
          final String _tmpEventId;
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null;
          } else {
            _tmpEventId = _stmt.getText(_columnIndexOfEventId);
          }
          final String _tmpPeerTorravikId;
          if (_stmt.isNull(_columnIndexOfPeerTorravikId)) {
            _tmpPeerTorravikId = null;
          } else {
            _tmpPeerTorravikId = _stmt.getText(_columnIndexOfPeerTorravikId);
          }
          final String _tmpTargetMessageId;
          if (_stmt.isNull(_columnIndexOfTargetMessageId)) {
            _tmpTargetMessageId = null;
          } else {
            _tmpTargetMessageId = _stmt.getText(_columnIndexOfTargetMessageId);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpText;
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null;
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText);
          }
          final String _tmpEmoji;
          if (_stmt.isNull(_columnIndexOfEmoji)) {
            _tmpEmoji = null;
          } else {
            _tmpEmoji = _stmt.getText(_columnIndexOfEmoji);
          }
          final boolean _tmpRemove;
          final int _tmp;
          // Cast to int before the nonzero test; bind writes only 1 or 0, so the cast keeps those
          // values intact.
          _tmp = (int) (_stmt.getLong(_columnIndexOfRemove));
          _tmpRemove = _tmp != 0;
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final Long _tmpTargetTimestamp;
          if (_stmt.isNull(_columnIndexOfTargetTimestamp)) {
            _tmpTargetTimestamp = null;
          } else {
            _tmpTargetTimestamp = _stmt.getLong(_columnIndexOfTargetTimestamp);
          }
          _item = new MessageEvent(_tmpEventId,_tmpPeerTorravikId,_tmpTargetMessageId,_tmpSenderTorravikId,_tmpKind,_tmpText,_tmpEmoji,_tmpRemove,_tmpTimestamp,_tmpTargetTimestamp);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closed in finally so an exception while mapping still frees the statement.
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteByTarget(final String targetMessageId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Rows of kind 'receipt' survive this delete. A row whose kind is NULL also survives,
      // because NULL != 'receipt' is not true in SQL. A target with two non-receipt events and one
      // receipt keeps only the receipt, and getByTarget still returns it afterwards.
      final String _sql = "DELETE FROM message_events WHERE targetMessageId = ? AND kind != 'receipt'";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (targetMessageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, targetMessageId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void resolve(final String eventId, final long targetTimestamp) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE message_events SET targetTimestamp = ? WHERE eventId = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, targetTimestamp);
        _argIndex = 2;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteById(final String eventId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM message_events WHERE eventId = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (eventId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, eventId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteByPeer(final String peerTorravikId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Removes every event for the peer regardless of kind or timestamp, receipts included. A
      // null peerTorravikId deletes nothing.
      final String _sql = "DELETE FROM message_events WHERE peerTorravikId = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (peerTorravikId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, peerTorravikId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteByPeerBefore(final String peerTorravikId, final long before) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The bound is exclusive: before = 1000 removes this peer's events stamped before 1000 and
      // keeps those stamped 1000.
      final String _sql = "DELETE FROM message_events WHERE peerTorravikId = ? AND timestamp < ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (peerTorravikId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, peerTorravikId);
        }
        _argIndex = 2;
        // Bound second, after the peer, to match the order of the placeholders in the statement.
        _stmt.bindLong(_argIndex, before);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
