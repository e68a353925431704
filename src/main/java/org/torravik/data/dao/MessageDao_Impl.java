/*
 * Maps ChatMessage objects to and from rows of the chat_messages table through SQLite statements
 * run on connections that Room supplies. Writes go either through two adapters built once in the
 * constructor (a 20-column INSERT and a DELETE keyed on id) or through UPDATE and DELETE
 * statements written inside each method. Reads prepare a SELECT, bind arguments by position, look
 * up result columns by name and rebuild each row into a ChatMessage. Every method except the Flow
 * query runs synchronously through DBUtil.performBlocking, with reads outside a transaction and
 * writes inside one. UUID columns are stored as blobs via UUIDUtil, so every filter on id or
 * chatId must bind its argument through the same conversion to find anything.
 */
package org.torravik.data.dao;

import androidx.annotation.NonNull;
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

import org.torravik.data.model.ChatMessage;

/**
 * Implementation of MessageDao for the chat_messages table. Besides the database it holds only the
 * two adapters, which never change after construction. Each method prepares, uses and closes its
 * own statement on the connection that Room passes to the lambda.
 */
public final class MessageDao_Impl implements MessageDao {
  /**
   * Database every call goes through: performBlocking uses it to obtain a connection and run the
   * work, and createFlow also uses it to watch for table invalidations.
   */
  private final RoomDatabase db;

  /**
   * Built once and reused by insert and insertAll. Its bind method and createQuery must list the
   * same 20 columns in the same order, because parameters are matched to columns by position only.
   */
  private final EntityInsertAdapter<ChatMessage> __insertAdapterOfChatMessage;

  /**
   * Used only by delete(ChatMessage). It matches rows by the id column alone, so the other fields
   * of the message passed in have no effect on which row is removed.
   */
  private final EntityDeleteOrUpdateAdapter<ChatMessage> __deleteAdapterOfChatMessage;

  /**
   * Stores the database and builds both adapters. No SQL runs here; each adapter prepares its
   * statement from createQuery when a method later uses it on a connection.
   */
  public MessageDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertAdapterOfChatMessage = new EntityInsertAdapter<ChatMessage>() {
      // Fills parameters 1 to 20 of the INSERT from the entity's getters. Each number is the
      // position of a column in createQuery's list, so reordering only one side would store values
      // in the wrong columns whenever the types still bind. Nullable fields get a null check and
      // bindNull; id, chatId, isOutgoing and timestamp are bound without one.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final ChatMessage entity) {
        // UUIDs are written as 16-byte blobs by UUIDUtil. Every id or chatId argument in the
        // queries below goes through the same conversion, which is what lets a blob comparison
        // such as chatId = ? match these rows.
        statement.bindBlob(1, UUIDUtil.convertUUIDToByte(entity.getId()));
        statement.bindBlob(2, UUIDUtil.convertUUIDToByte(entity.getChatId()));
        // Pattern used for every nullable text column: bindNull stores SQL NULL rather than an
        // empty string, and the readers below turn NULL back into a Java null, so a null field
        // keeps its value through a write and a read.
        if (entity.getKind() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getKind());
        }
        if (entity.getSenderTorravikId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getSenderTorravikId());
        }
        // isOutgoing is stored as an integer: true becomes 1 and false becomes 0.
        // countIncomingAfter filters on isOutgoing = 0, so that count depends on false being
        // written as exactly 0.
        final int _tmp = entity.isOutgoing() ? 1 : 0;
        statement.bindLong(5, _tmp);
        if (entity.getBody() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getBody());
        }
        if (entity.getFileName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getFileName());
        }
        // fileSize is a boxed Long. The null check has to come first because bindLong takes a
        // primitive, and unboxing a null Long would throw a NullPointerException.
        if (entity.getFileSize() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getFileSize());
        }
        if (entity.getFilePath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getFilePath());
        }
        if (entity.getFileId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getFileId());
        }
        if (entity.getFileState() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getFileState());
        }
        // timestamp is a primitive long, so it is always bound as a number; the range filters and
        // ORDER BY clauses below all compare this column numerically.
        statement.bindLong(12, entity.getTimestamp());
        if (entity.getServerMessageId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getServerMessageId());
        }
        if (entity.getForwardedOriginalMessageId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getForwardedOriginalMessageId());
        }
        if (entity.getForwardedOriginalSenderId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.getForwardedOriginalSenderId());
        }
        if (entity.getForwardedOriginalSenderName() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getForwardedOriginalSenderName());
        }
        if (entity.getForwardedBatchId() == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.getForwardedBatchId());
        }
        if (entity.getForwardedOriginalTimestamp() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getForwardedOriginalTimestamp());
        }
        // editedAt stays NULL for a message that has not been edited; updateEdit is the method in
        // this class that sets it on an existing row.
        if (entity.getEditedAt() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getEditedAt());
        }
        // pendingSince is nullable. A value written here stays until clearPending resets it to
        // NULL for rows with a matching serverMessageId.
        if (entity.getPendingSince() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getPendingSince());
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // The column order here defines parameter positions 1 to 20 used by bind. With OR ABORT, a
        // row that breaks any constraint the table declares makes SQLite abandon the statement,
        // and the failure reaches the caller as an exception instead of replacing or skipping the
        // existing row.
        return "INSERT OR ABORT INTO `chat_messages` (`id`,`chatId`,`kind`,`senderTorravikId`,`isOutgoing`,`body`,`fileName`,`fileSize`,`filePath`,`fileId`,`fileState`,`timestamp`,`serverMessageId`,`forwardedOriginalMessageId`,`forwardedOriginalSenderId`,`forwardedOriginalSenderName`,`forwardedBatchId`,`forwardedOriginalTimestamp`,`editedAt`,`pendingSince`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Delete adapter: handle(connection, entity) binds the entity's id and runs the DELETE once
    // per call.
    this.__deleteAdapterOfChatMessage = new EntityDeleteOrUpdateAdapter<ChatMessage>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final ChatMessage entity) {
        // Only the id is bound, matching the single placeholder in the DELETE below. An id that is
        // not in the table deletes nothing and raises no error.
        statement.bindBlob(1, UUIDUtil.convertUUIDToByte(entity.getId()));
      }

      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `chat_messages` WHERE `id` = ?";
      }
    };
  }

  /**
   * Inserts one message and returns the id SQLite assigns to the new row, which is its rowid and
   * not the UUID stored in the id column. The flags false and true run it as a write inside a
   * transaction, and performBlocking blocks the calling thread until it finishes.
   */
  @Override
  public long insert(final ChatMessage message) {
    return DBUtil.performBlocking(db, false, true, (_connection) -> {
      // insertAndReturnId prepares the INSERT, calls bind with this message, executes it and
      // returns the new row's id.
      return __insertAdapterOfChatMessage.insertAndReturnId(_connection, message);
    });
  }

  /**
   * Inserts every message in the list inside one transaction. If any element fails, for example on
   * a constraint under OR ABORT, the exception leaves the lambda, the transaction is not
   * committed, and none of the batch is kept. An empty list runs no INSERT.
   */
  @Override
  public void insertAll(final List<ChatMessage> messages) {
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      // The adapter binds and executes the INSERT once for each element, in the list's order.
      __insertAdapterOfChatMessage.insert(_connection, messages);
      // null is returned only because the lambda's signature needs a value; the method itself
      // returns nothing.
      return null;
    });
  }

  /**
   * Removes the row whose id equals message.getId(). The adapter's count of deleted rows is not
   * returned, so callers cannot tell from this method whether anything was removed.
   */
  @Override
  public void delete(final ChatMessage message) {
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      __deleteAdapterOfChatMessage.handle(_connection, message);
      return null;
    });
  }

  /**
   * Returns every message of the chat whose timestamp is at or before beforeTimestamp, with no
   * limit. For beforeTimestamp 1000, messages stamped 999 and 1000 are included and 1001 is not.
   * The bound is the same as in deleteByChatIdBefore, so reading first gives the rows that delete
   * would remove, as long as no write happens in between.
   */
  @Override
  public List<ChatMessage> getAllByChatIdBefore(final UUID chatId, final long beforeTimestamp) {
    // There is no ORDER BY: rows come back in whatever order SQLite scans them, so callers that
    // need chronological order must sort the list themselves.
    final String _sql = "SELECT * FROM chat_messages WHERE chatId = ? AND timestamp <= ?";
    // The flags true and false make this a read-only call without a transaction; the lambda
    // receives the connection, and its return value becomes the method's result.
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Placeholders are 1-based and bound in the order they appear in the SQL: 1 is chatId, 2
        // is the timestamp bound.
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _argIndex = 2;
        _stmt.bindLong(_argIndex, beforeTimestamp);
        // Column positions are looked up by name in the result of SELECT *, so the mapping works
        // whatever the table's physical column order is. A column absent from the result makes
        // getColumnIndexOrThrow throw before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileId");
        final int _columnIndexOfFileState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileState");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverMessageId");
        final int _columnIndexOfForwardedOriginalMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalMessageId");
        final int _columnIndexOfForwardedOriginalSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderId");
        final int _columnIndexOfForwardedOriginalSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderName");
        final int _columnIndexOfForwardedBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedBatchId");
        final int _columnIndexOfForwardedOriginalTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalTimestamp");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfPendingSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingSince");
        // When no row matches, an empty list is returned, never null.
        final List<ChatMessage> _result = new ArrayList<ChatMessage>();
        // step() moves to the next row and returns false after the last one, so the loop builds
        // one ChatMessage per matching row.
        while (_stmt.step()) {
          final ChatMessage _item;
          final UUID _tmpId;
          // id and chatId are read without an isNull check, unlike the nullable columns below; the
          // mapping expects every stored row to hold a blob in both.
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final UUID _tmpChatId;
          _tmpChatId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfChatId));
          final String _tmpKind;
          // isNull is tested before getText so that SQL NULL becomes a Java null instead of
          // whatever getText would return for a NULL column.
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp;
          // The integer column is read as a long and narrowed to int, and any non-zero value
          // counts as outgoing: 1 gives true, 0 gives false, and a stored 2 would also give true.
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp != 0;
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          // Nullable numeric columns become boxed Long values so that NULL can map to null;
          // getLong alone would read NULL as 0.
          final Long _tmpFileSize;
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          }
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpFileId;
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId);
          }
          final String _tmpFileState;
          if (_stmt.isNull(_columnIndexOfFileState)) {
            _tmpFileState = null;
          } else {
            _tmpFileState = _stmt.getText(_columnIndexOfFileState);
          }
          final long _tmpTimestamp;
          // timestamp is read without an isNull check because the entity holds it as a primitive
          // long.
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpServerMessageId;
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null;
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId);
          }
          final String _tmpForwardedOriginalMessageId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalMessageId)) {
            _tmpForwardedOriginalMessageId = null;
          } else {
            _tmpForwardedOriginalMessageId = _stmt.getText(_columnIndexOfForwardedOriginalMessageId);
          }
          final String _tmpForwardedOriginalSenderId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderId)) {
            _tmpForwardedOriginalSenderId = null;
          } else {
            _tmpForwardedOriginalSenderId = _stmt.getText(_columnIndexOfForwardedOriginalSenderId);
          }
          final String _tmpForwardedOriginalSenderName;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderName)) {
            _tmpForwardedOriginalSenderName = null;
          } else {
            _tmpForwardedOriginalSenderName = _stmt.getText(_columnIndexOfForwardedOriginalSenderName);
          }
          final String _tmpForwardedBatchId;
          if (_stmt.isNull(_columnIndexOfForwardedBatchId)) {
            _tmpForwardedBatchId = null;
          } else {
            _tmpForwardedBatchId = _stmt.getText(_columnIndexOfForwardedBatchId);
          }
          final Long _tmpForwardedOriginalTimestamp;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalTimestamp)) {
            _tmpForwardedOriginalTimestamp = null;
          } else {
            _tmpForwardedOriginalTimestamp = _stmt.getLong(_columnIndexOfForwardedOriginalTimestamp);
          }
          final Long _tmpEditedAt;
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null;
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt);
          }
          final Long _tmpPendingSince;
          if (_stmt.isNull(_columnIndexOfPendingSince)) {
            _tmpPendingSince = null;
          } else {
            _tmpPendingSince = _stmt.getLong(_columnIndexOfPendingSince);
          }
          // The arguments follow ChatMessage's constructor order, which is also the INSERT's
          // column order. The same 20-argument call appears in every reader below, so adding or
          // moving a column means changing each copy as well as bind and createQuery.
          _item = new ChatMessage(_tmpId,_tmpChatId,_tmpKind,_tmpSenderTorravikId,_tmpIsOutgoing,_tmpBody,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpFileId,_tmpFileState,_tmpTimestamp,_tmpServerMessageId,_tmpForwardedOriginalMessageId,_tmpForwardedOriginalSenderId,_tmpForwardedOriginalSenderName,_tmpForwardedBatchId,_tmpForwardedOriginalTimestamp,_tmpEditedAt,_tmpPendingSince);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or row
        // mapping throws; the exception then propagates out of performBlocking to the caller.
        _stmt.close();
      }
    });
  }

  /**
   * Returns up to limit messages of one chat, newest first. With limit 50 and 120 stored messages,
   * the 50 with the highest timestamps come back and the first element is the latest. A limit of 0
   * gives an empty list, and SQLite treats a negative LIMIT as no bound.
   */
  @Override
  public List<ChatMessage> getByChatId(final UUID chatId, final int limit) {
    // Rows that share a timestamp have no defined order among themselves, so when the limit falls
    // inside such a group, which of them are included is not fixed by the query.
    final String _sql = "\n"
            + "        SELECT * FROM chat_messages \n"
            + "        WHERE chatId = ? \n"
            + "        ORDER BY timestamp DESC \n"
            + "        LIMIT ?\n"
            + "    ";
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _argIndex = 2;
        // limit is the second placeholder, matching LIMIT ? after the WHERE clause; the int is
        // widened to long for binding.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileId");
        final int _columnIndexOfFileState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileState");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverMessageId");
        final int _columnIndexOfForwardedOriginalMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalMessageId");
        final int _columnIndexOfForwardedOriginalSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderId");
        final int _columnIndexOfForwardedOriginalSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderName");
        final int _columnIndexOfForwardedBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedBatchId");
        final int _columnIndexOfForwardedOriginalTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalTimestamp");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfPendingSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingSince");
        final List<ChatMessage> _result = new ArrayList<ChatMessage>();
        while (_stmt.step()) {
          final ChatMessage _item;
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final UUID _tmpChatId;
          _tmpChatId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfChatId));
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp != 0;
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final Long _tmpFileSize;
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          }
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpFileId;
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId);
          }
          final String _tmpFileState;
          if (_stmt.isNull(_columnIndexOfFileState)) {
            _tmpFileState = null;
          } else {
            _tmpFileState = _stmt.getText(_columnIndexOfFileState);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpServerMessageId;
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null;
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId);
          }
          final String _tmpForwardedOriginalMessageId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalMessageId)) {
            _tmpForwardedOriginalMessageId = null;
          } else {
            _tmpForwardedOriginalMessageId = _stmt.getText(_columnIndexOfForwardedOriginalMessageId);
          }
          final String _tmpForwardedOriginalSenderId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderId)) {
            _tmpForwardedOriginalSenderId = null;
          } else {
            _tmpForwardedOriginalSenderId = _stmt.getText(_columnIndexOfForwardedOriginalSenderId);
          }
          final String _tmpForwardedOriginalSenderName;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderName)) {
            _tmpForwardedOriginalSenderName = null;
          } else {
            _tmpForwardedOriginalSenderName = _stmt.getText(_columnIndexOfForwardedOriginalSenderName);
          }
          final String _tmpForwardedBatchId;
          if (_stmt.isNull(_columnIndexOfForwardedBatchId)) {
            _tmpForwardedBatchId = null;
          } else {
            _tmpForwardedBatchId = _stmt.getText(_columnIndexOfForwardedBatchId);
          }
          final Long _tmpForwardedOriginalTimestamp;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalTimestamp)) {
            _tmpForwardedOriginalTimestamp = null;
          } else {
            _tmpForwardedOriginalTimestamp = _stmt.getLong(_columnIndexOfForwardedOriginalTimestamp);
          }
          final Long _tmpEditedAt;
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null;
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt);
          }
          final Long _tmpPendingSince;
          if (_stmt.isNull(_columnIndexOfPendingSince)) {
            _tmpPendingSince = null;
          } else {
            _tmpPendingSince = _stmt.getLong(_columnIndexOfPendingSince);
          }
          _item = new ChatMessage(_tmpId,_tmpChatId,_tmpKind,_tmpSenderTorravikId,_tmpIsOutgoing,_tmpBody,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpFileId,_tmpFileState,_tmpTimestamp,_tmpServerMessageId,_tmpForwardedOriginalMessageId,_tmpForwardedOriginalSenderId,_tmpForwardedOriginalSenderName,_tmpForwardedBatchId,_tmpForwardedOriginalTimestamp,_tmpEditedAt,_tmpPendingSince);
          _result.add(_item);
        }
        // The list keeps the ORDER BY order, newest first; callers that show the oldest message at
        // the top have to reverse it.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Same query as getByChatId, returned as a Flow that runs it when collected and again each time
   * Room reports the chat_messages table as changed, emitting a new list each time. Any write
   * through this DAO, such as insert, updateFileState or clearPending, changes that table and so
   * triggers a new emission, even if the change concerns another chat.
   */
  @Override
  public Flow<List<ChatMessage>> getByChatIdFlow(final UUID chatId, final int limit) {
    final String _sql = "\n"
            + "        SELECT * FROM chat_messages \n"
            + "        WHERE chatId = ? \n"
            + "        ORDER BY timestamp DESC \n"
            + "        LIMIT ?\n"
            + "    ";
    // false runs each query without a transaction, and the array names the tables Room watches for
    // invalidation; a query that also read another table would need that table listed here to
    // react to its changes.
    return FlowUtil.createFlow(db, false, new String[] {"chat_messages"}, (_connection) -> {
      // A new statement is prepared on every run of the lambda and closed in finally, so no
      // statement is kept between emissions.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _argIndex = 2;
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileId");
        final int _columnIndexOfFileState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileState");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverMessageId");
        final int _columnIndexOfForwardedOriginalMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalMessageId");
        final int _columnIndexOfForwardedOriginalSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderId");
        final int _columnIndexOfForwardedOriginalSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderName");
        final int _columnIndexOfForwardedBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedBatchId");
        final int _columnIndexOfForwardedOriginalTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalTimestamp");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfPendingSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingSince");
        final List<ChatMessage> _result = new ArrayList<ChatMessage>();
        while (_stmt.step()) {
          final ChatMessage _item;
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final UUID _tmpChatId;
          _tmpChatId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfChatId));
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp != 0;
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final Long _tmpFileSize;
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          }
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpFileId;
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId);
          }
          final String _tmpFileState;
          if (_stmt.isNull(_columnIndexOfFileState)) {
            _tmpFileState = null;
          } else {
            _tmpFileState = _stmt.getText(_columnIndexOfFileState);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpServerMessageId;
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null;
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId);
          }
          final String _tmpForwardedOriginalMessageId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalMessageId)) {
            _tmpForwardedOriginalMessageId = null;
          } else {
            _tmpForwardedOriginalMessageId = _stmt.getText(_columnIndexOfForwardedOriginalMessageId);
          }
          final String _tmpForwardedOriginalSenderId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderId)) {
            _tmpForwardedOriginalSenderId = null;
          } else {
            _tmpForwardedOriginalSenderId = _stmt.getText(_columnIndexOfForwardedOriginalSenderId);
          }
          final String _tmpForwardedOriginalSenderName;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderName)) {
            _tmpForwardedOriginalSenderName = null;
          } else {
            _tmpForwardedOriginalSenderName = _stmt.getText(_columnIndexOfForwardedOriginalSenderName);
          }
          final String _tmpForwardedBatchId;
          if (_stmt.isNull(_columnIndexOfForwardedBatchId)) {
            _tmpForwardedBatchId = null;
          } else {
            _tmpForwardedBatchId = _stmt.getText(_columnIndexOfForwardedBatchId);
          }
          final Long _tmpForwardedOriginalTimestamp;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalTimestamp)) {
            _tmpForwardedOriginalTimestamp = null;
          } else {
            _tmpForwardedOriginalTimestamp = _stmt.getLong(_columnIndexOfForwardedOriginalTimestamp);
          }
          final Long _tmpEditedAt;
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null;
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt);
          }
          final Long _tmpPendingSince;
          if (_stmt.isNull(_columnIndexOfPendingSince)) {
            _tmpPendingSince = null;
          } else {
            _tmpPendingSince = _stmt.getLong(_columnIndexOfPendingSince);
          }
          _item = new ChatMessage(_tmpId,_tmpChatId,_tmpKind,_tmpSenderTorravikId,_tmpIsOutgoing,_tmpBody,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpFileId,_tmpFileState,_tmpTimestamp,_tmpServerMessageId,_tmpForwardedOriginalMessageId,_tmpForwardedOriginalSenderId,_tmpForwardedOriginalSenderName,_tmpForwardedBatchId,_tmpForwardedOriginalTimestamp,_tmpEditedAt,_tmpPendingSince);
          _result.add(_item);
        }
        // Each emission is a newly built ArrayList; an earlier emitted list is not modified by
        // later runs.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Pages backwards through a chat: returns up to limit messages strictly older than
   * beforeTimestamp, newest first. Passing the timestamp of the oldest message already loaded, say
   * 5000, fetches from 4999 down, so a message also stamped 5000 that was not on the previous page
   * is not returned here either.
   */
  @Override
  public List<ChatMessage> getByChatIdBefore(final UUID chatId, final long beforeTimestamp,
      final int limit) {
    // The comparison is strict <, unlike the <= in getAllByChatIdBefore and deleteByChatIdBefore,
    // so a row stamped exactly at the cursor is left out.
    final String _sql = "\n"
            + "        SELECT * FROM chat_messages \n"
            + "        WHERE chatId = ? \n"
            + "        AND timestamp < ?\n"
            + "        ORDER BY timestamp DESC \n"
            + "        LIMIT ?\n"
            + "    ";
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _argIndex = 2;
        // Three placeholders in SQL order: chatId, then the timestamp cursor, then the row limit.
        _stmt.bindLong(_argIndex, beforeTimestamp);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileId");
        final int _columnIndexOfFileState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileState");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverMessageId");
        final int _columnIndexOfForwardedOriginalMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalMessageId");
        final int _columnIndexOfForwardedOriginalSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderId");
        final int _columnIndexOfForwardedOriginalSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderName");
        final int _columnIndexOfForwardedBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedBatchId");
        final int _columnIndexOfForwardedOriginalTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalTimestamp");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfPendingSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingSince");
        final List<ChatMessage> _result = new ArrayList<ChatMessage>();
        while (_stmt.step()) {
          final ChatMessage _item;
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final UUID _tmpChatId;
          _tmpChatId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfChatId));
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp != 0;
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final Long _tmpFileSize;
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          }
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpFileId;
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId);
          }
          final String _tmpFileState;
          if (_stmt.isNull(_columnIndexOfFileState)) {
            _tmpFileState = null;
          } else {
            _tmpFileState = _stmt.getText(_columnIndexOfFileState);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpServerMessageId;
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null;
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId);
          }
          final String _tmpForwardedOriginalMessageId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalMessageId)) {
            _tmpForwardedOriginalMessageId = null;
          } else {
            _tmpForwardedOriginalMessageId = _stmt.getText(_columnIndexOfForwardedOriginalMessageId);
          }
          final String _tmpForwardedOriginalSenderId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderId)) {
            _tmpForwardedOriginalSenderId = null;
          } else {
            _tmpForwardedOriginalSenderId = _stmt.getText(_columnIndexOfForwardedOriginalSenderId);
          }
          final String _tmpForwardedOriginalSenderName;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderName)) {
            _tmpForwardedOriginalSenderName = null;
          } else {
            _tmpForwardedOriginalSenderName = _stmt.getText(_columnIndexOfForwardedOriginalSenderName);
          }
          final String _tmpForwardedBatchId;
          if (_stmt.isNull(_columnIndexOfForwardedBatchId)) {
            _tmpForwardedBatchId = null;
          } else {
            _tmpForwardedBatchId = _stmt.getText(_columnIndexOfForwardedBatchId);
          }
          final Long _tmpForwardedOriginalTimestamp;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalTimestamp)) {
            _tmpForwardedOriginalTimestamp = null;
          } else {
            _tmpForwardedOriginalTimestamp = _stmt.getLong(_columnIndexOfForwardedOriginalTimestamp);
          }
          final Long _tmpEditedAt;
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null;
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt);
          }
          final Long _tmpPendingSince;
          if (_stmt.isNull(_columnIndexOfPendingSince)) {
            _tmpPendingSince = null;
          } else {
            _tmpPendingSince = _stmt.getLong(_columnIndexOfPendingSince);
          }
          _item = new ChatMessage(_tmpId,_tmpChatId,_tmpKind,_tmpSenderTorravikId,_tmpIsOutgoing,_tmpBody,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpFileId,_tmpFileState,_tmpTimestamp,_tmpServerMessageId,_tmpForwardedOriginalMessageId,_tmpForwardedOriginalSenderId,_tmpForwardedOriginalSenderName,_tmpForwardedBatchId,_tmpForwardedOriginalTimestamp,_tmpEditedAt,_tmpPendingSince);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Returns one message whose fileId equals the argument, or null when none does. With LIMIT 1 and
   * no ORDER BY, if several rows share the fileId, which of them is returned is not determined by
   * the query.
   */
  @Override
  public ChatMessage getByFileId(final String fileId) {
    final String _sql = "SELECT * FROM chat_messages WHERE fileId = ? LIMIT 1";
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null fileId is bound as SQL NULL, and fileId = NULL is never true in SQL, so a null
        // argument always gives null rather than a row whose fileId is NULL.
        if (fileId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fileId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileId");
        final int _columnIndexOfFileState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileState");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverMessageId");
        final int _columnIndexOfForwardedOriginalMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalMessageId");
        final int _columnIndexOfForwardedOriginalSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderId");
        final int _columnIndexOfForwardedOriginalSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderName");
        final int _columnIndexOfForwardedBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedBatchId");
        final int _columnIndexOfForwardedOriginalTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalTimestamp");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfPendingSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingSince");
        // Single-row readers assign _result once on each branch: a mapped ChatMessage when step()
        // finds a row, null otherwise.
        final ChatMessage _result;
        // Only the first row is read; LIMIT 1 already stops SQLite from producing more.
        if (_stmt.step()) {
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final UUID _tmpChatId;
          _tmpChatId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfChatId));
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp != 0;
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final Long _tmpFileSize;
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          }
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpFileId;
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId);
          }
          final String _tmpFileState;
          if (_stmt.isNull(_columnIndexOfFileState)) {
            _tmpFileState = null;
          } else {
            _tmpFileState = _stmt.getText(_columnIndexOfFileState);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpServerMessageId;
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null;
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId);
          }
          final String _tmpForwardedOriginalMessageId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalMessageId)) {
            _tmpForwardedOriginalMessageId = null;
          } else {
            _tmpForwardedOriginalMessageId = _stmt.getText(_columnIndexOfForwardedOriginalMessageId);
          }
          final String _tmpForwardedOriginalSenderId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderId)) {
            _tmpForwardedOriginalSenderId = null;
          } else {
            _tmpForwardedOriginalSenderId = _stmt.getText(_columnIndexOfForwardedOriginalSenderId);
          }
          final String _tmpForwardedOriginalSenderName;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderName)) {
            _tmpForwardedOriginalSenderName = null;
          } else {
            _tmpForwardedOriginalSenderName = _stmt.getText(_columnIndexOfForwardedOriginalSenderName);
          }
          final String _tmpForwardedBatchId;
          if (_stmt.isNull(_columnIndexOfForwardedBatchId)) {
            _tmpForwardedBatchId = null;
          } else {
            _tmpForwardedBatchId = _stmt.getText(_columnIndexOfForwardedBatchId);
          }
          final Long _tmpForwardedOriginalTimestamp;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalTimestamp)) {
            _tmpForwardedOriginalTimestamp = null;
          } else {
            _tmpForwardedOriginalTimestamp = _stmt.getLong(_columnIndexOfForwardedOriginalTimestamp);
          }
          final Long _tmpEditedAt;
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null;
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt);
          }
          final Long _tmpPendingSince;
          if (_stmt.isNull(_columnIndexOfPendingSince)) {
            _tmpPendingSince = null;
          } else {
            _tmpPendingSince = _stmt.getLong(_columnIndexOfPendingSince);
          }
          _result = new ChatMessage(_tmpId,_tmpChatId,_tmpKind,_tmpSenderTorravikId,_tmpIsOutgoing,_tmpBody,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpFileId,_tmpFileState,_tmpTimestamp,_tmpServerMessageId,_tmpForwardedOriginalMessageId,_tmpForwardedOriginalSenderId,_tmpForwardedOriginalSenderName,_tmpForwardedBatchId,_tmpForwardedOriginalTimestamp,_tmpEditedAt,_tmpPendingSince);
        } else {
          // No matching row gives null, so callers have to handle a null result.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Looks up a message by its UUID, converted to the same 16-byte blob form that insert wrote;
   * returns null when the id is not stored.
   */
  @Override
  public ChatMessage getById(final UUID id) {
    final String _sql = "SELECT * FROM chat_messages WHERE id = ? LIMIT 1";
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(id));
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileId");
        final int _columnIndexOfFileState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileState");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverMessageId");
        final int _columnIndexOfForwardedOriginalMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalMessageId");
        final int _columnIndexOfForwardedOriginalSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderId");
        final int _columnIndexOfForwardedOriginalSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderName");
        final int _columnIndexOfForwardedBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedBatchId");
        final int _columnIndexOfForwardedOriginalTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalTimestamp");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfPendingSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingSince");
        final ChatMessage _result;
        if (_stmt.step()) {
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final UUID _tmpChatId;
          _tmpChatId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfChatId));
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp != 0;
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final Long _tmpFileSize;
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          }
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpFileId;
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId);
          }
          final String _tmpFileState;
          if (_stmt.isNull(_columnIndexOfFileState)) {
            _tmpFileState = null;
          } else {
            _tmpFileState = _stmt.getText(_columnIndexOfFileState);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpServerMessageId;
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null;
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId);
          }
          final String _tmpForwardedOriginalMessageId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalMessageId)) {
            _tmpForwardedOriginalMessageId = null;
          } else {
            _tmpForwardedOriginalMessageId = _stmt.getText(_columnIndexOfForwardedOriginalMessageId);
          }
          final String _tmpForwardedOriginalSenderId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderId)) {
            _tmpForwardedOriginalSenderId = null;
          } else {
            _tmpForwardedOriginalSenderId = _stmt.getText(_columnIndexOfForwardedOriginalSenderId);
          }
          final String _tmpForwardedOriginalSenderName;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderName)) {
            _tmpForwardedOriginalSenderName = null;
          } else {
            _tmpForwardedOriginalSenderName = _stmt.getText(_columnIndexOfForwardedOriginalSenderName);
          }
          final String _tmpForwardedBatchId;
          if (_stmt.isNull(_columnIndexOfForwardedBatchId)) {
            _tmpForwardedBatchId = null;
          } else {
            _tmpForwardedBatchId = _stmt.getText(_columnIndexOfForwardedBatchId);
          }
          final Long _tmpForwardedOriginalTimestamp;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalTimestamp)) {
            _tmpForwardedOriginalTimestamp = null;
          } else {
            _tmpForwardedOriginalTimestamp = _stmt.getLong(_columnIndexOfForwardedOriginalTimestamp);
          }
          final Long _tmpEditedAt;
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null;
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt);
          }
          final Long _tmpPendingSince;
          if (_stmt.isNull(_columnIndexOfPendingSince)) {
            _tmpPendingSince = null;
          } else {
            _tmpPendingSince = _stmt.getLong(_columnIndexOfPendingSince);
          }
          _result = new ChatMessage(_tmpId,_tmpChatId,_tmpKind,_tmpSenderTorravikId,_tmpIsOutgoing,_tmpBody,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpFileId,_tmpFileState,_tmpTimestamp,_tmpServerMessageId,_tmpForwardedOriginalMessageId,_tmpForwardedOriginalSenderId,_tmpForwardedOriginalSenderName,_tmpForwardedBatchId,_tmpForwardedOriginalTimestamp,_tmpEditedAt,_tmpPendingSince);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Finds a message by its text serverMessageId across all chats, or null when absent. A null
   * argument never matches, for the same SQL NULL reason as in getByFileId. When several rows
   * share the value, countByServerMessageId reports how many, while this returns only one.
   */
  @Override
  public ChatMessage getByServerMessageId(final String serverMessageId) {
    final String _sql = "SELECT * FROM chat_messages WHERE serverMessageId = ? LIMIT 1";
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (serverMessageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverMessageId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileId");
        final int _columnIndexOfFileState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileState");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverMessageId");
        final int _columnIndexOfForwardedOriginalMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalMessageId");
        final int _columnIndexOfForwardedOriginalSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderId");
        final int _columnIndexOfForwardedOriginalSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderName");
        final int _columnIndexOfForwardedBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedBatchId");
        final int _columnIndexOfForwardedOriginalTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalTimestamp");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfPendingSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingSince");
        final ChatMessage _result;
        if (_stmt.step()) {
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final UUID _tmpChatId;
          _tmpChatId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfChatId));
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp != 0;
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final Long _tmpFileSize;
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          }
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpFileId;
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId);
          }
          final String _tmpFileState;
          if (_stmt.isNull(_columnIndexOfFileState)) {
            _tmpFileState = null;
          } else {
            _tmpFileState = _stmt.getText(_columnIndexOfFileState);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpServerMessageId;
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null;
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId);
          }
          final String _tmpForwardedOriginalMessageId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalMessageId)) {
            _tmpForwardedOriginalMessageId = null;
          } else {
            _tmpForwardedOriginalMessageId = _stmt.getText(_columnIndexOfForwardedOriginalMessageId);
          }
          final String _tmpForwardedOriginalSenderId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderId)) {
            _tmpForwardedOriginalSenderId = null;
          } else {
            _tmpForwardedOriginalSenderId = _stmt.getText(_columnIndexOfForwardedOriginalSenderId);
          }
          final String _tmpForwardedOriginalSenderName;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderName)) {
            _tmpForwardedOriginalSenderName = null;
          } else {
            _tmpForwardedOriginalSenderName = _stmt.getText(_columnIndexOfForwardedOriginalSenderName);
          }
          final String _tmpForwardedBatchId;
          if (_stmt.isNull(_columnIndexOfForwardedBatchId)) {
            _tmpForwardedBatchId = null;
          } else {
            _tmpForwardedBatchId = _stmt.getText(_columnIndexOfForwardedBatchId);
          }
          final Long _tmpForwardedOriginalTimestamp;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalTimestamp)) {
            _tmpForwardedOriginalTimestamp = null;
          } else {
            _tmpForwardedOriginalTimestamp = _stmt.getLong(_columnIndexOfForwardedOriginalTimestamp);
          }
          final Long _tmpEditedAt;
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null;
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt);
          }
          final Long _tmpPendingSince;
          if (_stmt.isNull(_columnIndexOfPendingSince)) {
            _tmpPendingSince = null;
          } else {
            _tmpPendingSince = _stmt.getLong(_columnIndexOfPendingSince);
          }
          _result = new ChatMessage(_tmpId,_tmpChatId,_tmpKind,_tmpSenderTorravikId,_tmpIsOutgoing,_tmpBody,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpFileId,_tmpFileState,_tmpTimestamp,_tmpServerMessageId,_tmpForwardedOriginalMessageId,_tmpForwardedOriginalSenderId,_tmpForwardedOriginalSenderName,_tmpForwardedBatchId,_tmpForwardedOriginalTimestamp,_tmpEditedAt,_tmpPendingSince);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Finds a message in one chat whose serverMessageId or fileId equals wireId, so one identifier
   * can locate either kind of row. For chat C and wireId "x", a row of chat C with fileId "x"
   * matches even when its serverMessageId differs; a row of another chat never matches.
   */
  @Override
  public ChatMessage getByWireIdInChat(final UUID chatId, final String wireId) {
    // The parentheses are required: AND binds tighter than OR, so without them a row matching on
    // fileId would be returned from any chat.
    final String _sql = "SELECT * FROM chat_messages WHERE chatId = ? AND (serverMessageId = ? OR fileId = ?) LIMIT 1";
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _argIndex = 2;
        // The same wireId fills placeholders 2 and 3, because each positional ? is bound
        // separately. A null wireId binds NULL to both, neither comparison can be true, and the
        // result is null.
        if (wireId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wireId);
        }
        _argIndex = 3;
        if (wireId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wireId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileId");
        final int _columnIndexOfFileState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileState");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverMessageId");
        final int _columnIndexOfForwardedOriginalMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalMessageId");
        final int _columnIndexOfForwardedOriginalSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderId");
        final int _columnIndexOfForwardedOriginalSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderName");
        final int _columnIndexOfForwardedBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedBatchId");
        final int _columnIndexOfForwardedOriginalTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalTimestamp");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfPendingSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingSince");
        final ChatMessage _result;
        if (_stmt.step()) {
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final UUID _tmpChatId;
          _tmpChatId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfChatId));
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp != 0;
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final Long _tmpFileSize;
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          }
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpFileId;
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId);
          }
          final String _tmpFileState;
          if (_stmt.isNull(_columnIndexOfFileState)) {
            _tmpFileState = null;
          } else {
            _tmpFileState = _stmt.getText(_columnIndexOfFileState);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpServerMessageId;
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null;
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId);
          }
          final String _tmpForwardedOriginalMessageId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalMessageId)) {
            _tmpForwardedOriginalMessageId = null;
          } else {
            _tmpForwardedOriginalMessageId = _stmt.getText(_columnIndexOfForwardedOriginalMessageId);
          }
          final String _tmpForwardedOriginalSenderId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderId)) {
            _tmpForwardedOriginalSenderId = null;
          } else {
            _tmpForwardedOriginalSenderId = _stmt.getText(_columnIndexOfForwardedOriginalSenderId);
          }
          final String _tmpForwardedOriginalSenderName;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderName)) {
            _tmpForwardedOriginalSenderName = null;
          } else {
            _tmpForwardedOriginalSenderName = _stmt.getText(_columnIndexOfForwardedOriginalSenderName);
          }
          final String _tmpForwardedBatchId;
          if (_stmt.isNull(_columnIndexOfForwardedBatchId)) {
            _tmpForwardedBatchId = null;
          } else {
            _tmpForwardedBatchId = _stmt.getText(_columnIndexOfForwardedBatchId);
          }
          final Long _tmpForwardedOriginalTimestamp;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalTimestamp)) {
            _tmpForwardedOriginalTimestamp = null;
          } else {
            _tmpForwardedOriginalTimestamp = _stmt.getLong(_columnIndexOfForwardedOriginalTimestamp);
          }
          final Long _tmpEditedAt;
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null;
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt);
          }
          final Long _tmpPendingSince;
          if (_stmt.isNull(_columnIndexOfPendingSince)) {
            _tmpPendingSince = null;
          } else {
            _tmpPendingSince = _stmt.getLong(_columnIndexOfPendingSince);
          }
          _result = new ChatMessage(_tmpId,_tmpChatId,_tmpKind,_tmpSenderTorravikId,_tmpIsOutgoing,_tmpBody,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpFileId,_tmpFileState,_tmpTimestamp,_tmpServerMessageId,_tmpForwardedOriginalMessageId,_tmpForwardedOriginalSenderId,_tmpForwardedOriginalSenderName,_tmpForwardedBatchId,_tmpForwardedOriginalTimestamp,_tmpEditedAt,_tmpPendingSince);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Returns the message with the highest timestamp in the chat, or null for a chat with no
   * messages; if two messages share that timestamp, which one is returned is not fixed.
   */
  @Override
  public ChatMessage getLastMessage(final UUID chatId) {
    final String _sql = "SELECT * FROM chat_messages WHERE chatId = ? ORDER BY timestamp DESC LIMIT 1";
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileId");
        final int _columnIndexOfFileState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileState");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverMessageId");
        final int _columnIndexOfForwardedOriginalMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalMessageId");
        final int _columnIndexOfForwardedOriginalSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderId");
        final int _columnIndexOfForwardedOriginalSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderName");
        final int _columnIndexOfForwardedBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedBatchId");
        final int _columnIndexOfForwardedOriginalTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalTimestamp");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfPendingSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingSince");
        final ChatMessage _result;
        if (_stmt.step()) {
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final UUID _tmpChatId;
          _tmpChatId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfChatId));
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp != 0;
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final Long _tmpFileSize;
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          }
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpFileId;
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId);
          }
          final String _tmpFileState;
          if (_stmt.isNull(_columnIndexOfFileState)) {
            _tmpFileState = null;
          } else {
            _tmpFileState = _stmt.getText(_columnIndexOfFileState);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpServerMessageId;
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null;
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId);
          }
          final String _tmpForwardedOriginalMessageId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalMessageId)) {
            _tmpForwardedOriginalMessageId = null;
          } else {
            _tmpForwardedOriginalMessageId = _stmt.getText(_columnIndexOfForwardedOriginalMessageId);
          }
          final String _tmpForwardedOriginalSenderId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderId)) {
            _tmpForwardedOriginalSenderId = null;
          } else {
            _tmpForwardedOriginalSenderId = _stmt.getText(_columnIndexOfForwardedOriginalSenderId);
          }
          final String _tmpForwardedOriginalSenderName;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderName)) {
            _tmpForwardedOriginalSenderName = null;
          } else {
            _tmpForwardedOriginalSenderName = _stmt.getText(_columnIndexOfForwardedOriginalSenderName);
          }
          final String _tmpForwardedBatchId;
          if (_stmt.isNull(_columnIndexOfForwardedBatchId)) {
            _tmpForwardedBatchId = null;
          } else {
            _tmpForwardedBatchId = _stmt.getText(_columnIndexOfForwardedBatchId);
          }
          final Long _tmpForwardedOriginalTimestamp;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalTimestamp)) {
            _tmpForwardedOriginalTimestamp = null;
          } else {
            _tmpForwardedOriginalTimestamp = _stmt.getLong(_columnIndexOfForwardedOriginalTimestamp);
          }
          final Long _tmpEditedAt;
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null;
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt);
          }
          final Long _tmpPendingSince;
          if (_stmt.isNull(_columnIndexOfPendingSince)) {
            _tmpPendingSince = null;
          } else {
            _tmpPendingSince = _stmt.getLong(_columnIndexOfPendingSince);
          }
          _result = new ChatMessage(_tmpId,_tmpChatId,_tmpKind,_tmpSenderTorravikId,_tmpIsOutgoing,_tmpBody,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpFileId,_tmpFileState,_tmpTimestamp,_tmpServerMessageId,_tmpForwardedOriginalMessageId,_tmpForwardedOriginalSenderId,_tmpForwardedOriginalSenderName,_tmpForwardedBatchId,_tmpForwardedOriginalTimestamp,_tmpEditedAt,_tmpPendingSince);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Counts rows with the given serverMessageId across all chats: 0 means none, and more than 1
   * means the value is stored more than once. A null argument gives 0 because serverMessageId =
   * NULL matches nothing.
   */
  @Override
  public int countByServerMessageId(final String serverMessageId) {
    final String _sql = "SELECT COUNT(*) FROM chat_messages WHERE serverMessageId = ?";
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (serverMessageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverMessageId);
        }
        final int _result;
        // COUNT(*) without GROUP BY produces exactly one row, so the step() branch is the one
        // taken; the else branch returning 0 covers only a statement that yields no row.
        if (_stmt.step()) {
          // Column 0 is the only result column. The long count is narrowed to int, which would
          // wrap only above Integer.MAX_VALUE rows.
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Returns every message of the chat newest first with no limit, so the list grows with the
   * chat's whole history; getByChatId gives the same order capped at a page size.
   */
  @Override
  public List<ChatMessage> getAllByChatId(final UUID chatId) {
    final String _sql = "SELECT * FROM chat_messages WHERE chatId = ? ORDER BY timestamp DESC";
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfChatId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "chatId");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfSenderTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "senderTorravikId");
        final int _columnIndexOfIsOutgoing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isOutgoing");
        final int _columnIndexOfBody = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "body");
        final int _columnIndexOfFileName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileName");
        final int _columnIndexOfFileSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSize");
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfFileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileId");
        final int _columnIndexOfFileState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileState");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfServerMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverMessageId");
        final int _columnIndexOfForwardedOriginalMessageId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalMessageId");
        final int _columnIndexOfForwardedOriginalSenderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderId");
        final int _columnIndexOfForwardedOriginalSenderName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalSenderName");
        final int _columnIndexOfForwardedBatchId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedBatchId");
        final int _columnIndexOfForwardedOriginalTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "forwardedOriginalTimestamp");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfPendingSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pendingSince");
        final List<ChatMessage> _result = new ArrayList<ChatMessage>();
        while (_stmt.step()) {
          final ChatMessage _item;
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final UUID _tmpChatId;
          _tmpChatId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfChatId));
          final String _tmpKind;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null;
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind);
          }
          final String _tmpSenderTorravikId;
          if (_stmt.isNull(_columnIndexOfSenderTorravikId)) {
            _tmpSenderTorravikId = null;
          } else {
            _tmpSenderTorravikId = _stmt.getText(_columnIndexOfSenderTorravikId);
          }
          final boolean _tmpIsOutgoing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsOutgoing));
          _tmpIsOutgoing = _tmp != 0;
          final String _tmpBody;
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null;
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody);
          }
          final String _tmpFileName;
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName);
          }
          final Long _tmpFileSize;
          if (_stmt.isNull(_columnIndexOfFileSize)) {
            _tmpFileSize = null;
          } else {
            _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize);
          }
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpFileId;
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null;
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId);
          }
          final String _tmpFileState;
          if (_stmt.isNull(_columnIndexOfFileState)) {
            _tmpFileState = null;
          } else {
            _tmpFileState = _stmt.getText(_columnIndexOfFileState);
          }
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          final String _tmpServerMessageId;
          if (_stmt.isNull(_columnIndexOfServerMessageId)) {
            _tmpServerMessageId = null;
          } else {
            _tmpServerMessageId = _stmt.getText(_columnIndexOfServerMessageId);
          }
          final String _tmpForwardedOriginalMessageId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalMessageId)) {
            _tmpForwardedOriginalMessageId = null;
          } else {
            _tmpForwardedOriginalMessageId = _stmt.getText(_columnIndexOfForwardedOriginalMessageId);
          }
          final String _tmpForwardedOriginalSenderId;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderId)) {
            _tmpForwardedOriginalSenderId = null;
          } else {
            _tmpForwardedOriginalSenderId = _stmt.getText(_columnIndexOfForwardedOriginalSenderId);
          }
          final String _tmpForwardedOriginalSenderName;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalSenderName)) {
            _tmpForwardedOriginalSenderName = null;
          } else {
            _tmpForwardedOriginalSenderName = _stmt.getText(_columnIndexOfForwardedOriginalSenderName);
          }
          final String _tmpForwardedBatchId;
          if (_stmt.isNull(_columnIndexOfForwardedBatchId)) {
            _tmpForwardedBatchId = null;
          } else {
            _tmpForwardedBatchId = _stmt.getText(_columnIndexOfForwardedBatchId);
          }
          final Long _tmpForwardedOriginalTimestamp;
          if (_stmt.isNull(_columnIndexOfForwardedOriginalTimestamp)) {
            _tmpForwardedOriginalTimestamp = null;
          } else {
            _tmpForwardedOriginalTimestamp = _stmt.getLong(_columnIndexOfForwardedOriginalTimestamp);
          }
          final Long _tmpEditedAt;
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null;
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt);
          }
          final Long _tmpPendingSince;
          if (_stmt.isNull(_columnIndexOfPendingSince)) {
            _tmpPendingSince = null;
          } else {
            _tmpPendingSince = _stmt.getLong(_columnIndexOfPendingSince);
          }
          _item = new ChatMessage(_tmpId,_tmpChatId,_tmpKind,_tmpSenderTorravikId,_tmpIsOutgoing,_tmpBody,_tmpFileName,_tmpFileSize,_tmpFilePath,_tmpFileId,_tmpFileState,_tmpTimestamp,_tmpServerMessageId,_tmpForwardedOriginalMessageId,_tmpForwardedOriginalSenderId,_tmpForwardedOriginalSenderName,_tmpForwardedBatchId,_tmpForwardedOriginalTimestamp,_tmpEditedAt,_tmpPendingSince);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Counts received messages (isOutgoing stored as 0) of one chat that are strictly newer than
   * afterTimestamp. With afterTimestamp 2000 and incoming messages at 1999, 2000 and 2001 plus an
   * outgoing one at 2500, the result is 1. Messages inserted with isOutgoing true are never
   * counted.
   */
  @Override
  public int countIncomingAfter(final UUID chatId, final long afterTimestamp) {
    // isOutgoing = 0 relies on insert writing false as 0; a row holding any other value is treated
    // as outgoing here, consistent with the readers' non-zero test.
    final String _sql = "SELECT COUNT(*) FROM chat_messages WHERE chatId = ? AND isOutgoing = 0 AND timestamp > ?";
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _argIndex = 2;
        _stmt.bindLong(_argIndex, afterTimestamp);
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Removes every message of the chat in one statement; a chat with no messages changes nothing.
   * Only rows are deleted, and nothing is done here with the filePath values of the removed rows.
   */
  @Override
  public void deleteByChatId(final UUID chatId) {
    final String _sql = "DELETE FROM chat_messages WHERE chatId = ?";
    // The flags false and true make this a write run inside a transaction, as for every method
    // here that changes data.
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        // One step() executes the DELETE completely; no result rows are read.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      // null is returned because the lambda's signature needs a value and the method has none to
      // give.
      return null;
    });
  }

  /**
   * Deletes the chat's messages stamped at or before beforeTimestamp, the same inclusive bound as
   * getAllByChatIdBefore. For 1000, rows at 1000 and earlier are removed and a row at 1001 stays.
   */
  @Override
  public void deleteByChatIdBefore(final UUID chatId, final long beforeTimestamp) {
    final String _sql = "DELETE FROM chat_messages WHERE chatId = ? AND timestamp <= ?";
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _argIndex = 2;
        _stmt.bindLong(_argIndex, beforeTimestamp);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  /**
   * Sets fileState to newState on every row carrying this fileId, in any chat; a null newState is
   * stored as NULL. A null fileId updates nothing, since fileId = NULL is never true.
   */
  @Override
  public void updateFileState(final String fileId, final String newState) {
    final String _sql = "UPDATE chat_messages SET fileState = ? WHERE fileId = ?";
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Placeholder 1 is the SET value and placeholder 2 the WHERE value, the reverse of the
        // parameter order in the method's signature.
        if (newState == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, newState);
        }
        _argIndex = 2;
        if (fileId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fileId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  /**
   * Marks every row with this fileId as finished in one statement by setting fileState to the
   * literal 'DONE' and filePath to localPath. Both columns change in the same UPDATE, so no row
   * ends up with only one of them changed.
   */
  @Override
  public void updateFileCompletion(final String fileId, final String localPath) {
    // The state text is fixed in the SQL rather than bound, so code that compares fileState with
    // the finished state must use the same 'DONE' spelling; updateFileState can write any other
    // value.
    final String _sql = "UPDATE chat_messages SET fileState = 'DONE', filePath = ? WHERE fileId = ?";
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (localPath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, localPath);
        }
        _argIndex = 2;
        if (fileId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fileId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  /**
   * Deletes the row with this UUID. Unlike delete(ChatMessage) it needs only the id, not a loaded
   * entity, and likewise an id that is not stored changes nothing.
   */
  @Override
  public void deleteById(final UUID id) {
    final String _sql = "DELETE FROM chat_messages WHERE id = ?";
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(id));
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  /**
   * Replaces the body and sets editedAt for the message with this id; all other columns keep their
   * values. Afterwards the readers return a non-null editedAt for that message.
   */
  @Override
  public void updateEdit(final UUID id, final String newBody, final long editedAt) {
    final String _sql = "UPDATE chat_messages SET body = ?, editedAt = ? WHERE id = ?";
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (newBody == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, newBody);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, editedAt);
        _argIndex = 3;
        // The id is the third placeholder, after the two SET values, and is converted to a blob
        // like every other id argument.
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(id));
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  /**
   * Deletes every row of the chat whose serverMessageId or fileId equals wireId. Unlike
   * getByWireIdInChat there is no LIMIT, so all matching rows are removed, not just one.
   */
  @Override
  public void deleteByWireIdInChat(final UUID chatId, final String wireId) {
    // As in the lookup, the parentheses keep the chatId filter applied to both alternatives; a
    // null wireId deletes nothing.
    final String _sql = "DELETE FROM chat_messages WHERE chatId = ? AND (serverMessageId = ? OR fileId = ?)";
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(chatId));
        _argIndex = 2;
        if (wireId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wireId);
        }
        _argIndex = 3;
        if (wireId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, wireId);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  /**
   * Resets pendingSince to NULL on every row with this serverMessageId that still has a value, and
   * returns the changed-row count that SQLiteConnectionUtil reports for the connection. Rows that
   * are already NULL are excluded by the WHERE clause, so a second call for the same id changes no
   * rows.
   */
  @Override
  public int clearPending(final String serverMessageId) {
    // IS NOT NULL is used because a comparison with = NULL is never true; the filter also keeps
    // rows that are already clear out of the update.
    final String _sql = "UPDATE chat_messages SET pendingSince = NULL WHERE serverMessageId = ? AND pendingSince IS NOT NULL";
    return DBUtil.performBlocking(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (serverMessageId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverMessageId);
        }
        _stmt.step();
        // The count is read on the same connection right after step() and inside the same
        // transaction, so no later statement of this call runs before it.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Lists the type converters this DAO needs. It is empty because UUID columns go through UUIDUtil
   * directly and all other fields are plain text, numbers or booleans.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
