/*
 * Stores call history entries in the call_history table and reads them back through a Room
 * database. Writes block the caller and run inside a write transaction. The full list and the
 * unseen missed count are flows that Room runs again whenever call_history changes, so insert,
 * markAllSeen, deleteById and clear each make both flows emit anew. Ids travel as UUID byte blobs,
 * booleans as 1 or 0, and status as text from the shared Converters instance, and reading reverses
 * each mapping.
 */
package org.torravik.data.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.UUIDUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kotlinx.coroutines.flow.Flow;

import org.torravik.data.Converters;
import org.torravik.data.model.CallHistoryEntry;
import org.torravik.data.model.CallHistoryStatus;

public final class CallHistoryDao_Impl implements CallHistoryDao {
  /**
   * Database that every method borrows a connection from; it also sends the table-change signals
   * that make both flows emit again.
   */
  private final RoomDatabase __db;

  /**
   * Maps CallHistoryStatus to and from the text in the status column. Both bind and the row reader
   * use it, so the two directions must stay inverse.
   */
  private final Converters __converters = new Converters();

  private final EntityInsertAdapter<CallHistoryEntry> __insertAdapterOfCallHistoryEntry;

  public CallHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds the eight entry fields to the eight placeholders; positions 1 to 8 must line up with
    // the column list in the query.
    this.__insertAdapterOfCallHistoryEntry = new EntityInsertAdapter<CallHistoryEntry>() {
      @Override
      protected @NonNull String createQuery() {
        // REPLACE, as the DAO declares: an entry with an existing id overwrites the stored one.
        return "INSERT OR REPLACE INTO `call_history` (`id`,`peerTorravikId`,`kind`,`isOutgoing`,`timestamp`,`duration`,`status`,`isSeen`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CallHistoryEntry entity) {
        // The UUID is stored as a byte blob. deleteById converts its argument the same way, so the
        // two blobs compare equal.
        final byte[] _tmpblob = UUIDUtil.convertUUIDToByte(entity.getId());
        statement.bindBlob(1, _tmpblob);
        final String _tmp = entity.getPeerTorravikId();
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmp);
        }
        final String _tmp_1 = entity.getKind();
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, _tmp_1);
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the reader treats any
        // nonzero value as true.
        final int _tmp_2 = entity.isOutgoing() ? 1 : 0;
        statement.bindLong(4, _tmp_2);
        statement.bindLong(5, entity.getTimestamp());
        statement.bindLong(6, entity.getDuration());
        // When the converter gives null, NULL is stored, and reading hands that null back to the
        // converter.
        final String _tmp_3 = __converters.fromCallHistoryStatus(entity.getStatus());
        if (_tmp_3 == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, _tmp_3);
        }
        final int _tmp_4 = entity.isSeen() ? 1 : 0;
        statement.bindLong(8, _tmp_4);
      }
    };
  }

  @Override
  public long insert(final CallHistoryEntry entry) {
    if (entry == null) throw new NullPointerException();
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfCallHistoryEntry.insertAndReturnId(_connection, entry);
    });
  }

  @Override
  @NonNull
  public Flow<List<CallHistoryEntry>> getAllFlow() {
    // Newest first: entries stamped 10, 30 and 20 come out as 30, 20, 10. Entries with equal
    // timestamps have no fixed order.
    final String _sql = "SELECT * FROM call_history ORDER BY timestamp DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"call_history"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once, before the loop; a missing column throws
        // here instead of reading the wrong field.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfPeerTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "peerTorravikId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfDuration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfIsSeen = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isSeen");
        final List<CallHistoryEntry> _result = new ArrayList<CallHistoryEntry>();
        while (_stmt.step()) {
          final CallHistoryEntry _item;
          final UUID _tmpId;
          final byte[] _tmp;
          _tmp = _stmt.getBlob(_columnIndexOfId);
          _tmpId = UUIDUtil.convertByteToUUID(_tmp);
          final String _tmpPeerTorravikId;
          if (_stmt.isNull(_columnIndexOfPeerTorravikId)) {
            _tmpPeerTorravikId = null;
          } else {
            _tmpPeerTorravikId = _stmt.getText(_columnIndexOfPeerTorravikId);
          }
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp_1 != 0;
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final long _tmpDuration;
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration);
          final CallHistoryStatus _tmpStatus;
          final String _tmp_2;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStatus);
          }
          _tmpStatus = __converters.toCallHistoryStatus(_tmp_2);
          final boolean _tmpIsSeen;
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfIsSeen));
          _tmpIsSeen = _tmp_3 != 0;
          _item = new CallHistoryEntry(_tmpId,_tmpPeerTorravikId,_tmpKind,_tmpIsOutgoing,_tmpTimestamp,_tmpDuration,_tmpStatus,_tmpIsSeen);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally frees the statement even when mapping a row throws.
        _stmt.close();
      }
    });
  }

  @Override
  @NonNull
  public Flow<Integer> getUnseenMissedCountFlow() {
    // The literal 'MISSED' must match the text Converters writes for a missed status, or no row is
    // ever counted.
    final String _sql = "SELECT COUNT(*) FROM call_history WHERE status = 'MISSED' AND isSeen = 0";
    return FlowUtil.createFlow(__db, false, new String[] {"call_history"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Integer _result;
        // COUNT(*) without GROUP BY always returns one non-null row, so the null branches are not
        // reached for this query; an empty table gives 0.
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
  public void markAllSeen() {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Touching only unseen missed rows leaves other rows unwritten. A second run changes
      // nothing.
      final String _sql = "UPDATE call_history SET isSeen = 1 WHERE status = 'MISSED' AND isSeen = 0";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteById(final UUID id) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM call_history WHERE id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        final byte[] _tmpblob = UUIDUtil.convertUUIDToByte(id);
        _stmt.bindBlob(_argIndex, _tmpblob);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void clear() {
    // Empties the table in one statement, after which the two flows emit an empty list and a count
    // of 0.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM call_history";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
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
