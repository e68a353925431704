/*
 * Stores and reads contact records in the SQLite table `contacts` through Room, mapping each
 * Contact to fifteen columns and back. Writes go through three statement adapters built once in
 * the constructor: an insert-or-replace adapter shared by insert and upsert, a delete keyed on the
 * UUID id, and a full-row update keyed on that same id. Each read prepares a SELECT, finds column
 * positions by name, and rebuilds Contact objects field by field, turning id blobs back into UUIDs
 * and 0/1 integers back into Booleans. The blocking calls wait for the database before returning,
 * while getAllContactsFlow returns a Flow that runs the query again when the contacts table
 * changes. The RoomDatabase passed to the constructor is the only shared state, and no call order
 * is required after construction.
 */
package org.torravik.data.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeleteOrUpdateAdapter;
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

import org.torravik.data.model.Contact;

public final class ContactDao_Impl implements ContactDao {
  /**
   * Every method works through this database object. DBUtil and FlowUtil lend each call a
   * connection, so the class keeps no connection or cursor between calls.
   */
  private final RoomDatabase __db;

  /**
   * Shared by insert and upsert, so the two methods have the same effect. Its SQL replaces a
   * conflicting row instead of failing.
   */
  private final EntityInsertAdapter<Contact> __insertAdapterOfContact;

  /**
   * Binds only the id, so any other field values on the Contact passed in have no effect on which
   * row is removed.
   */
  private final EntityDeleteOrUpdateAdapter<Contact> __deleteAdapterOfContact;

  /**
   * Binds all fifteen columns plus the id a second time for the WHERE clause, sixteen parameters
   * in all.
   */
  private final EntityDeleteOrUpdateAdapter<Contact> __updateAdapterOfContact;

  /**
   * Each adapter holds only its SQL text and its binding logic, and takes the connection as an
   * argument on each call. That is why one instance of each can serve every later call.
   */
  public ContactDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfContact = new EntityInsertAdapter<Contact>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Contact entity) {
        // The id has no null branch, unlike the text columns below, so a Contact must carry a
        // non-null UUID before it is written. It is stored as a 16-byte blob, and getById binds
        // its argument the same way so the bytes compare equal.
        statement.bindBlob(1, UUIDUtil.convertUUIDToByte(entity.getId()));
        // Each nullable text field follows the same pattern: a Java null becomes SQL NULL instead
        // of a string. This keeps the getter-null and column-NULL cases matched on read, where
        // isNull turns the NULL back into null.
        if (entity.getTorravikId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTorravikId());
        }
        if (entity.getGivenName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getGivenName());
        }
        if (entity.getFamilyName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getFamilyName());
        }
        if (entity.getMiddleName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMiddleName());
        }
        if (entity.getOrganizationName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getOrganizationName());
        }
        if (entity.getJobTitle() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getJobTitle());
        }
        if (entity.getPhoneNumbers() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getPhoneNumbers());
        }
        if (entity.getEmailAddresses() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getEmailAddresses());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getNotes());
        }
        // The avatar is the only field besides the id bound as a BLOB. Its bytes are stored as
        // given, with no size check here.
        if (entity.getAvatarData() == null) {
          statement.bindNull(11);
        } else {
          statement.bindBlob(11, entity.getAvatarData());
        }
        if (entity.getCnIdentifier() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getCnIdentifier());
        }
        // createdAt is a primitive long, so it is always bound as a number and can never be
        // written as NULL.
        statement.bindLong(13, entity.getCreatedAt());
        // syncUpdatedAt is a boxed Long, so unlike createdAt it can be absent and is then stored
        // as NULL.
        if (entity.getSyncUpdatedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getSyncUpdatedAt());
        }
        // The nullable Boolean is stored as a three-state integer. true binds 1, false binds 0,
        // and null binds SQL NULL, so the read side can tell "not set" apart from false.
        final Integer _tmp = entity.getSyncPending() == null ? null : (entity.getSyncPending() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _tmp);
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Parameter positions 1 to 15 in bind above follow this column list in order, so a column
        // added, removed or moved must change both together. On a uniqueness conflict, OR REPLACE
        // has SQLite delete the conflicting row and insert this one rather than raise an error.
        return "INSERT OR REPLACE INTO `contacts` (`id`,`torravikId`,`givenName`,`familyName`,`middleName`,`organizationName`,`jobTitle`,`phoneNumbers`,`emailAddresses`,`notes`,`avatarData`,`cnIdentifier`,`createdAt`,`syncUpdatedAt`,`syncPending`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.__deleteAdapterOfContact = new EntityDeleteOrUpdateAdapter<Contact>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Contact entity) {
        // Only the key is needed. A Contact whose other fields are stale or empty still deletes
        // the stored row with the same id.
        statement.bindBlob(1, UUIDUtil.convertUUIDToByte(entity.getId()));
      }

      @Override
      @NonNull
      protected String createQuery() {
        // When no row has this id, the statement changes nothing and raises no error.
        return "DELETE FROM `contacts` WHERE `id` = ?";
      }
    };
    this.__updateAdapterOfContact = new EntityDeleteOrUpdateAdapter<Contact>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Contact entity) {
        // Position 1 feeds the SET id clause, and position 16 at the end feeds the WHERE clause.
        // Positions 2 to 15 follow the same column order as the insert adapter.
        statement.bindBlob(1, UUIDUtil.convertUUIDToByte(entity.getId()));
        if (entity.getTorravikId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getTorravikId());
        }
        if (entity.getGivenName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getGivenName());
        }
        if (entity.getFamilyName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getFamilyName());
        }
        if (entity.getMiddleName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getMiddleName());
        }
        if (entity.getOrganizationName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getOrganizationName());
        }
        if (entity.getJobTitle() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getJobTitle());
        }
        if (entity.getPhoneNumbers() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getPhoneNumbers());
        }
        if (entity.getEmailAddresses() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getEmailAddresses());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getNotes());
        }
        if (entity.getAvatarData() == null) {
          statement.bindNull(11);
        } else {
          statement.bindBlob(11, entity.getAvatarData());
        }
        if (entity.getCnIdentifier() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getCnIdentifier());
        }
        statement.bindLong(13, entity.getCreatedAt());
        if (entity.getSyncUpdatedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getSyncUpdatedAt());
        }
        final Integer _tmp = entity.getSyncPending() == null ? null : (entity.getSyncPending() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _tmp);
        }
        // Because both id positions come from the same getId() call, the row is found by its id
        // and the id is written back unchanged. An update therefore cannot move a contact to a new
        // id.
        statement.bindBlob(16, UUIDUtil.convertUUIDToByte(entity.getId()));
      }

      @Override
      @NonNull
      protected String createQuery() {
        // When no row has the entity's id, zero rows change and nothing is inserted, unlike the
        // insert adapter. OR ABORT makes a constraint violation fail this statement rather than
        // replace or skip rows.
        return "UPDATE OR ABORT `contacts` SET `id` = ?,`torravikId` = ?,`givenName` = ?,`familyName` = ?,`middleName` = ?,`organizationName` = ?,`jobTitle` = ?,`phoneNumbers` = ?,`emailAddresses` = ?,`notes` = ?,`avatarData` = ?,`cnIdentifier` = ?,`createdAt` = ?,`syncUpdatedAt` = ?,`syncPending` = ? WHERE `id` = ?";
      }
    };
  }

  /**
   * The flags passed are read-only false and in-transaction true, so the write runs on a writable
   * connection inside a transaction. The returned long is the row id that insertAndReturnId
   * reports for the written row.
   */
  @Override
  public long insert(@NonNull final Contact contact) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfContact.insertAndReturnId(_connection, contact);
    });
  }

  /**
   * Uses the same adapter and flags as insert, so a row with a clashing key is replaced in both
   * methods, and both return the row id the same way.
   */
  @Override
  public long upsert(@NonNull final Contact contact) {
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfContact.insertAndReturnId(_connection, contact);
    });
  }

  /**
   * handle reports how many rows it changed, but that count is dropped here, so callers cannot
   * tell whether a row existed. The lambda returns null only because performBlocking expects a
   * value.
   */
  @Override
  public void delete(@NonNull final Contact contact) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfContact.handle(_connection, contact);
      return null;
    });
  }

  /**
   * As with delete, the changed-row count is dropped, so updating a contact that was never
   * inserted completes quietly with no effect.
   */
  @Override
  public void update(@NonNull final Contact contact) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfContact.handle(_connection, contact);
      return null;
    });
  }

  /**
   * Runs on a read-only connection without a transaction and blocks the caller until every row has
   * been read into memory.
   */
  @Override
  @NonNull
  public List<Contact> getAllContacts() {
    // SQLite puts NULLs first in ascending order, so contacts with no given name come before
    // "Ada". Under the default BINARY collation uppercase sorts before lowercase, so "Zoe" comes
    // before "adam" unless the column declares another collation. The third key only breaks ties
    // between contacts whose given and family names are equal.
    final String _sql = "SELECT * FROM contacts ORDER BY givenName ASC, familyName ASC, torravikId ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      // The finally block closes the statement even when a column lookup or a row conversion
      // throws, so the borrowed connection is not left holding it.
      try {
        // Columns are found by name, not by position in SELECT *. Adding a column to the table is
        // therefore harmless, but renaming or dropping any of these fifteen makes the lookup throw
        // before any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "torravikId");
        final int _columnIndexOfGivenName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "givenName");
        final int _columnIndexOfFamilyName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "familyName");
        final int _columnIndexOfMiddleName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "middleName");
        final int _columnIndexOfOrganizationName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "organizationName");
        final int _columnIndexOfJobTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "jobTitle");
        final int _columnIndexOfPhoneNumbers = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phoneNumbers");
        final int _columnIndexOfEmailAddresses = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emailAddresses");
        final int _columnIndexOfNotes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notes");
        final int _columnIndexOfAvatarData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarData");
        final int _columnIndexOfCnIdentifier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cnIdentifier");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncUpdatedAt");
        final int _columnIndexOfSyncPending = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncPending");
        // With no rows, the loop body never runs and the caller gets an empty list, never null.
        final List<Contact> _result = new ArrayList<Contact>();
        while (_stmt.step()) {
          final Contact _item;
          final UUID _tmpId;
          // The id is read without an isNull check, matching the write side, which always binds
          // it.
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final String _tmpTorravikId;
          // Each nullable text column gets an explicit isNull test, so a stored NULL comes back as
          // Java null and not as an empty string.
          if (_stmt.isNull(_columnIndexOfTorravikId)) {
            _tmpTorravikId = null;
          } else {
            _tmpTorravikId = _stmt.getText(_columnIndexOfTorravikId);
          }
          final String _tmpGivenName;
          if (_stmt.isNull(_columnIndexOfGivenName)) {
            _tmpGivenName = null;
          } else {
            _tmpGivenName = _stmt.getText(_columnIndexOfGivenName);
          }
          final String _tmpFamilyName;
          if (_stmt.isNull(_columnIndexOfFamilyName)) {
            _tmpFamilyName = null;
          } else {
            _tmpFamilyName = _stmt.getText(_columnIndexOfFamilyName);
          }
          final String _tmpMiddleName;
          if (_stmt.isNull(_columnIndexOfMiddleName)) {
            _tmpMiddleName = null;
          } else {
            _tmpMiddleName = _stmt.getText(_columnIndexOfMiddleName);
          }
          final String _tmpOrganizationName;
          if (_stmt.isNull(_columnIndexOfOrganizationName)) {
            _tmpOrganizationName = null;
          } else {
            _tmpOrganizationName = _stmt.getText(_columnIndexOfOrganizationName);
          }
          final String _tmpJobTitle;
          if (_stmt.isNull(_columnIndexOfJobTitle)) {
            _tmpJobTitle = null;
          } else {
            _tmpJobTitle = _stmt.getText(_columnIndexOfJobTitle);
          }
          final String _tmpPhoneNumbers;
          if (_stmt.isNull(_columnIndexOfPhoneNumbers)) {
            _tmpPhoneNumbers = null;
          } else {
            _tmpPhoneNumbers = _stmt.getText(_columnIndexOfPhoneNumbers);
          }
          final String _tmpEmailAddresses;
          if (_stmt.isNull(_columnIndexOfEmailAddresses)) {
            _tmpEmailAddresses = null;
          } else {
            _tmpEmailAddresses = _stmt.getText(_columnIndexOfEmailAddresses);
          }
          final String _tmpNotes;
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null;
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes);
          }
          final byte[] _tmpAvatarData;
          if (_stmt.isNull(_columnIndexOfAvatarData)) {
            _tmpAvatarData = null;
          } else {
            // The avatar comes back as raw bytes with the same null handling as the text columns.
            _tmpAvatarData = _stmt.getBlob(_columnIndexOfAvatarData);
          }
          final String _tmpCnIdentifier;
          if (_stmt.isNull(_columnIndexOfCnIdentifier)) {
            _tmpCnIdentifier = null;
          } else {
            _tmpCnIdentifier = _stmt.getText(_columnIndexOfCnIdentifier);
          }
          final long _tmpCreatedAt;
          // createdAt has no isNull check. SQLite returns 0 when a NULL is read as an integer, so
          // a NULL here would appear as 0.
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final Long _tmpSyncUpdatedAt;
          if (_stmt.isNull(_columnIndexOfSyncUpdatedAt)) {
            _tmpSyncUpdatedAt = null;
          } else {
            _tmpSyncUpdatedAt = _stmt.getLong(_columnIndexOfSyncUpdatedAt);
          }
          final Boolean _tmpSyncPending;
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfSyncPending)) {
            _tmp = null;
          } else {
            // The integer is read as a long and narrowed to int before being tested against zero
            // below.
            _tmp = (int) (_stmt.getLong(_columnIndexOfSyncPending));
          }
          // Any nonzero value counts as true. Stored 1 gives true, 0 gives false, 5 gives true,
          // and NULL gives null, which mirrors the three-state encoding used when writing.
          _tmpSyncPending = _tmp == null ? null : _tmp != 0;
          // Arguments are passed by position, so their order must match the Contact constructor's
          // parameter order. Two String fields swapped here would still compile but would load
          // into each other's places.
          _item = new Contact(_tmpId,_tmpTorravikId,_tmpGivenName,_tmpFamilyName,_tmpMiddleName,_tmpOrganizationName,_tmpJobTitle,_tmpPhoneNumbers,_tmpEmailAddresses,_tmpNotes,_tmpAvatarData,_tmpCnIdentifier,_tmpCreatedAt,_tmpSyncUpdatedAt,_tmpSyncPending);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * The Flow runs the query when collected and again whenever Room reports a change to the
   * contacts table. Each emission is a fresh full list, not a diff.
   */
  @Override
  @NonNull
  public Flow<List<Contact>> getAllContactsFlow() {
    // Uses the same SQL text as getAllContacts, so the one-shot and observed lists come back in
    // the same order.
    final String _sql = "SELECT * FROM contacts ORDER BY givenName ASC, familyName ASC, torravikId ASC";
    // The boolean is the in-transaction flag, and false runs each read outside a transaction. The
    // table name array is what ties re-running to writes on contacts, so a query that joined
    // another table would need that table listed here as well.
    return FlowUtil.createFlow(__db, false, new String[] {"contacts"}, (_connection) -> {
      // The statement is prepared and closed inside the lambda, so each emission uses a new
      // statement rather than one kept across emissions.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "torravikId");
        final int _columnIndexOfGivenName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "givenName");
        final int _columnIndexOfFamilyName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "familyName");
        final int _columnIndexOfMiddleName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "middleName");
        final int _columnIndexOfOrganizationName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "organizationName");
        final int _columnIndexOfJobTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "jobTitle");
        final int _columnIndexOfPhoneNumbers = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phoneNumbers");
        final int _columnIndexOfEmailAddresses = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emailAddresses");
        final int _columnIndexOfNotes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notes");
        final int _columnIndexOfAvatarData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarData");
        final int _columnIndexOfCnIdentifier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cnIdentifier");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncUpdatedAt");
        final int _columnIndexOfSyncPending = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncPending");
        final List<Contact> _result = new ArrayList<Contact>();
        // The row mapping is the same as in getAllContacts. A change to the Contact columns has to
        // be made in every one of these read methods.
        while (_stmt.step()) {
          final Contact _item;
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final String _tmpTorravikId;
          if (_stmt.isNull(_columnIndexOfTorravikId)) {
            _tmpTorravikId = null;
          } else {
            _tmpTorravikId = _stmt.getText(_columnIndexOfTorravikId);
          }
          final String _tmpGivenName;
          if (_stmt.isNull(_columnIndexOfGivenName)) {
            _tmpGivenName = null;
          } else {
            _tmpGivenName = _stmt.getText(_columnIndexOfGivenName);
          }
          final String _tmpFamilyName;
          if (_stmt.isNull(_columnIndexOfFamilyName)) {
            _tmpFamilyName = null;
          } else {
            _tmpFamilyName = _stmt.getText(_columnIndexOfFamilyName);
          }
          final String _tmpMiddleName;
          if (_stmt.isNull(_columnIndexOfMiddleName)) {
            _tmpMiddleName = null;
          } else {
            _tmpMiddleName = _stmt.getText(_columnIndexOfMiddleName);
          }
          final String _tmpOrganizationName;
          if (_stmt.isNull(_columnIndexOfOrganizationName)) {
            _tmpOrganizationName = null;
          } else {
            _tmpOrganizationName = _stmt.getText(_columnIndexOfOrganizationName);
          }
          final String _tmpJobTitle;
          if (_stmt.isNull(_columnIndexOfJobTitle)) {
            _tmpJobTitle = null;
          } else {
            _tmpJobTitle = _stmt.getText(_columnIndexOfJobTitle);
          }
          final String _tmpPhoneNumbers;
          if (_stmt.isNull(_columnIndexOfPhoneNumbers)) {
            _tmpPhoneNumbers = null;
          } else {
            _tmpPhoneNumbers = _stmt.getText(_columnIndexOfPhoneNumbers);
          }
          final String _tmpEmailAddresses;
          if (_stmt.isNull(_columnIndexOfEmailAddresses)) {
            _tmpEmailAddresses = null;
          } else {
            _tmpEmailAddresses = _stmt.getText(_columnIndexOfEmailAddresses);
          }
          final String _tmpNotes;
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null;
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes);
          }
          final byte[] _tmpAvatarData;
          if (_stmt.isNull(_columnIndexOfAvatarData)) {
            _tmpAvatarData = null;
          } else {
            _tmpAvatarData = _stmt.getBlob(_columnIndexOfAvatarData);
          }
          final String _tmpCnIdentifier;
          if (_stmt.isNull(_columnIndexOfCnIdentifier)) {
            _tmpCnIdentifier = null;
          } else {
            _tmpCnIdentifier = _stmt.getText(_columnIndexOfCnIdentifier);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final Long _tmpSyncUpdatedAt;
          if (_stmt.isNull(_columnIndexOfSyncUpdatedAt)) {
            _tmpSyncUpdatedAt = null;
          } else {
            _tmpSyncUpdatedAt = _stmt.getLong(_columnIndexOfSyncUpdatedAt);
          }
          final Boolean _tmpSyncPending;
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfSyncPending)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfSyncPending));
          }
          _tmpSyncPending = _tmp == null ? null : _tmp != 0;
          _item = new Contact(_tmpId,_tmpTorravikId,_tmpGivenName,_tmpFamilyName,_tmpMiddleName,_tmpOrganizationName,_tmpJobTitle,_tmpPhoneNumbers,_tmpEmailAddresses,_tmpNotes,_tmpAvatarData,_tmpCnIdentifier,_tmpCreatedAt,_tmpSyncUpdatedAt,_tmpSyncPending);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Returns null when no row has this id. LIMIT 1 lets SQLite stop after the first match.
   */
  @Override
  @Nullable
  public Contact getById(@NonNull final UUID id) {
    final String _sql = "SELECT * FROM contacts WHERE id = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The id is bound with the same UUID-to-bytes conversion used by the writers, so a lookup
        // matches a stored row exactly when the 16 bytes agree.
        _stmt.bindBlob(_argIndex, UUIDUtil.convertUUIDToByte(id));
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "torravikId");
        final int _columnIndexOfGivenName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "givenName");
        final int _columnIndexOfFamilyName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "familyName");
        final int _columnIndexOfMiddleName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "middleName");
        final int _columnIndexOfOrganizationName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "organizationName");
        final int _columnIndexOfJobTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "jobTitle");
        final int _columnIndexOfPhoneNumbers = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phoneNumbers");
        final int _columnIndexOfEmailAddresses = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emailAddresses");
        final int _columnIndexOfNotes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notes");
        final int _columnIndexOfAvatarData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarData");
        final int _columnIndexOfCnIdentifier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cnIdentifier");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncUpdatedAt");
        final int _columnIndexOfSyncPending = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncPending");
        final Contact _result;
        // step() returns false when nothing matched. The else branch then yields null instead of
        // an empty Contact.
        if (_stmt.step()) {
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final String _tmpTorravikId;
          if (_stmt.isNull(_columnIndexOfTorravikId)) {
            _tmpTorravikId = null;
          } else {
            _tmpTorravikId = _stmt.getText(_columnIndexOfTorravikId);
          }
          final String _tmpGivenName;
          if (_stmt.isNull(_columnIndexOfGivenName)) {
            _tmpGivenName = null;
          } else {
            _tmpGivenName = _stmt.getText(_columnIndexOfGivenName);
          }
          final String _tmpFamilyName;
          if (_stmt.isNull(_columnIndexOfFamilyName)) {
            _tmpFamilyName = null;
          } else {
            _tmpFamilyName = _stmt.getText(_columnIndexOfFamilyName);
          }
          final String _tmpMiddleName;
          if (_stmt.isNull(_columnIndexOfMiddleName)) {
            _tmpMiddleName = null;
          } else {
            _tmpMiddleName = _stmt.getText(_columnIndexOfMiddleName);
          }
          final String _tmpOrganizationName;
          if (_stmt.isNull(_columnIndexOfOrganizationName)) {
            _tmpOrganizationName = null;
          } else {
            _tmpOrganizationName = _stmt.getText(_columnIndexOfOrganizationName);
          }
          final String _tmpJobTitle;
          if (_stmt.isNull(_columnIndexOfJobTitle)) {
            _tmpJobTitle = null;
          } else {
            _tmpJobTitle = _stmt.getText(_columnIndexOfJobTitle);
          }
          final String _tmpPhoneNumbers;
          if (_stmt.isNull(_columnIndexOfPhoneNumbers)) {
            _tmpPhoneNumbers = null;
          } else {
            _tmpPhoneNumbers = _stmt.getText(_columnIndexOfPhoneNumbers);
          }
          final String _tmpEmailAddresses;
          if (_stmt.isNull(_columnIndexOfEmailAddresses)) {
            _tmpEmailAddresses = null;
          } else {
            _tmpEmailAddresses = _stmt.getText(_columnIndexOfEmailAddresses);
          }
          final String _tmpNotes;
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null;
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes);
          }
          final byte[] _tmpAvatarData;
          if (_stmt.isNull(_columnIndexOfAvatarData)) {
            _tmpAvatarData = null;
          } else {
            _tmpAvatarData = _stmt.getBlob(_columnIndexOfAvatarData);
          }
          final String _tmpCnIdentifier;
          if (_stmt.isNull(_columnIndexOfCnIdentifier)) {
            _tmpCnIdentifier = null;
          } else {
            _tmpCnIdentifier = _stmt.getText(_columnIndexOfCnIdentifier);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final Long _tmpSyncUpdatedAt;
          if (_stmt.isNull(_columnIndexOfSyncUpdatedAt)) {
            _tmpSyncUpdatedAt = null;
          } else {
            _tmpSyncUpdatedAt = _stmt.getLong(_columnIndexOfSyncUpdatedAt);
          }
          final Boolean _tmpSyncPending;
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfSyncPending)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfSyncPending));
          }
          _tmpSyncPending = _tmp == null ? null : _tmp != 0;
          _result = new Contact(_tmpId,_tmpTorravikId,_tmpGivenName,_tmpFamilyName,_tmpMiddleName,_tmpOrganizationName,_tmpJobTitle,_tmpPhoneNumbers,_tmpEmailAddresses,_tmpNotes,_tmpAvatarData,_tmpCnIdentifier,_tmpCreatedAt,_tmpSyncUpdatedAt,_tmpSyncPending);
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
   * `=` compares text with the column's collation, which is case-sensitive unless the column
   * declares otherwise, so "ABC" and "abc" are different keys.
   */
  @Override
  @Nullable
  public Contact getByTorravikId(@Nullable final String torravikId) {
    // In SQL, torravikId = NULL is never true, so a null argument always yields null here. If
    // several rows share a torravikId, the query does not fix which one is returned.
    final String _sql = "SELECT * FROM contacts WHERE torravikId = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument is bound as SQL NULL and not as the text "null", so it cannot match a
        // stored string "null".
        if (torravikId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, torravikId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "torravikId");
        final int _columnIndexOfGivenName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "givenName");
        final int _columnIndexOfFamilyName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "familyName");
        final int _columnIndexOfMiddleName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "middleName");
        final int _columnIndexOfOrganizationName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "organizationName");
        final int _columnIndexOfJobTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "jobTitle");
        final int _columnIndexOfPhoneNumbers = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phoneNumbers");
        final int _columnIndexOfEmailAddresses = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emailAddresses");
        final int _columnIndexOfNotes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notes");
        final int _columnIndexOfAvatarData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarData");
        final int _columnIndexOfCnIdentifier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cnIdentifier");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncUpdatedAt");
        final int _columnIndexOfSyncPending = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncPending");
        final Contact _result;
        if (_stmt.step()) {
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final String _tmpTorravikId;
          if (_stmt.isNull(_columnIndexOfTorravikId)) {
            _tmpTorravikId = null;
          } else {
            _tmpTorravikId = _stmt.getText(_columnIndexOfTorravikId);
          }
          final String _tmpGivenName;
          if (_stmt.isNull(_columnIndexOfGivenName)) {
            _tmpGivenName = null;
          } else {
            _tmpGivenName = _stmt.getText(_columnIndexOfGivenName);
          }
          final String _tmpFamilyName;
          if (_stmt.isNull(_columnIndexOfFamilyName)) {
            _tmpFamilyName = null;
          } else {
            _tmpFamilyName = _stmt.getText(_columnIndexOfFamilyName);
          }
          final String _tmpMiddleName;
          if (_stmt.isNull(_columnIndexOfMiddleName)) {
            _tmpMiddleName = null;
          } else {
            _tmpMiddleName = _stmt.getText(_columnIndexOfMiddleName);
          }
          final String _tmpOrganizationName;
          if (_stmt.isNull(_columnIndexOfOrganizationName)) {
            _tmpOrganizationName = null;
          } else {
            _tmpOrganizationName = _stmt.getText(_columnIndexOfOrganizationName);
          }
          final String _tmpJobTitle;
          if (_stmt.isNull(_columnIndexOfJobTitle)) {
            _tmpJobTitle = null;
          } else {
            _tmpJobTitle = _stmt.getText(_columnIndexOfJobTitle);
          }
          final String _tmpPhoneNumbers;
          if (_stmt.isNull(_columnIndexOfPhoneNumbers)) {
            _tmpPhoneNumbers = null;
          } else {
            _tmpPhoneNumbers = _stmt.getText(_columnIndexOfPhoneNumbers);
          }
          final String _tmpEmailAddresses;
          if (_stmt.isNull(_columnIndexOfEmailAddresses)) {
            _tmpEmailAddresses = null;
          } else {
            _tmpEmailAddresses = _stmt.getText(_columnIndexOfEmailAddresses);
          }
          final String _tmpNotes;
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null;
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes);
          }
          final byte[] _tmpAvatarData;
          if (_stmt.isNull(_columnIndexOfAvatarData)) {
            _tmpAvatarData = null;
          } else {
            _tmpAvatarData = _stmt.getBlob(_columnIndexOfAvatarData);
          }
          final String _tmpCnIdentifier;
          if (_stmt.isNull(_columnIndexOfCnIdentifier)) {
            _tmpCnIdentifier = null;
          } else {
            _tmpCnIdentifier = _stmt.getText(_columnIndexOfCnIdentifier);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final Long _tmpSyncUpdatedAt;
          if (_stmt.isNull(_columnIndexOfSyncUpdatedAt)) {
            _tmpSyncUpdatedAt = null;
          } else {
            _tmpSyncUpdatedAt = _stmt.getLong(_columnIndexOfSyncUpdatedAt);
          }
          final Boolean _tmpSyncPending;
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfSyncPending)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfSyncPending));
          }
          _tmpSyncPending = _tmp == null ? null : _tmp != 0;
          _result = new Contact(_tmpId,_tmpTorravikId,_tmpGivenName,_tmpFamilyName,_tmpMiddleName,_tmpOrganizationName,_tmpJobTitle,_tmpPhoneNumbers,_tmpEmailAddresses,_tmpNotes,_tmpAvatarData,_tmpCnIdentifier,_tmpCreatedAt,_tmpSyncUpdatedAt,_tmpSyncPending);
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
   * A null query binds NULL, and '%' || NULL || '%' is NULL, so each LIKE is NULL and the method
   * returns an empty list. An empty query makes each pattern '%%', which matches any non-null
   * value, so every contact with at least one of the three columns set is returned.
   */
  @Override
  @NonNull
  public List<Contact> searchContacts(@Nullable final String query) {
    // Only givenName, familyName and torravikId are searched; middle name, organization, phones,
    // emails and notes are not. SQLite LIKE ignores case for ASCII letters, so "an" matches both
    // "Dana" and "SLOAN". A '%' or '_' in the query acts as a wildcard because no ESCAPE clause is
    // given.
    final String _sql = "SELECT * FROM contacts WHERE givenName LIKE '%' || ? || '%' OR familyName LIKE '%' || ? || '%' OR torravikId LIKE '%' || ? || '%' ORDER BY givenName ASC, familyName ASC, torravikId ASC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The same query text fills all three placeholders, one per searched column. Each must be
        // bound, because an unbound parameter is NULL and that column would then never match.
        int _argIndex = 1;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        _argIndex = 2;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        _argIndex = 3;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "torravikId");
        final int _columnIndexOfGivenName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "givenName");
        final int _columnIndexOfFamilyName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "familyName");
        final int _columnIndexOfMiddleName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "middleName");
        final int _columnIndexOfOrganizationName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "organizationName");
        final int _columnIndexOfJobTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "jobTitle");
        final int _columnIndexOfPhoneNumbers = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phoneNumbers");
        final int _columnIndexOfEmailAddresses = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emailAddresses");
        final int _columnIndexOfNotes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notes");
        final int _columnIndexOfAvatarData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarData");
        final int _columnIndexOfCnIdentifier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cnIdentifier");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncUpdatedAt");
        final int _columnIndexOfSyncPending = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncPending");
        // Rows arrive already sorted by the ORDER BY clause, and no matches produce an empty list.
        final List<Contact> _result = new ArrayList<Contact>();
        while (_stmt.step()) {
          final Contact _item;
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final String _tmpTorravikId;
          if (_stmt.isNull(_columnIndexOfTorravikId)) {
            _tmpTorravikId = null;
          } else {
            _tmpTorravikId = _stmt.getText(_columnIndexOfTorravikId);
          }
          final String _tmpGivenName;
          if (_stmt.isNull(_columnIndexOfGivenName)) {
            _tmpGivenName = null;
          } else {
            _tmpGivenName = _stmt.getText(_columnIndexOfGivenName);
          }
          final String _tmpFamilyName;
          if (_stmt.isNull(_columnIndexOfFamilyName)) {
            _tmpFamilyName = null;
          } else {
            _tmpFamilyName = _stmt.getText(_columnIndexOfFamilyName);
          }
          final String _tmpMiddleName;
          if (_stmt.isNull(_columnIndexOfMiddleName)) {
            _tmpMiddleName = null;
          } else {
            _tmpMiddleName = _stmt.getText(_columnIndexOfMiddleName);
          }
          final String _tmpOrganizationName;
          if (_stmt.isNull(_columnIndexOfOrganizationName)) {
            _tmpOrganizationName = null;
          } else {
            _tmpOrganizationName = _stmt.getText(_columnIndexOfOrganizationName);
          }
          final String _tmpJobTitle;
          if (_stmt.isNull(_columnIndexOfJobTitle)) {
            _tmpJobTitle = null;
          } else {
            _tmpJobTitle = _stmt.getText(_columnIndexOfJobTitle);
          }
          final String _tmpPhoneNumbers;
          if (_stmt.isNull(_columnIndexOfPhoneNumbers)) {
            _tmpPhoneNumbers = null;
          } else {
            _tmpPhoneNumbers = _stmt.getText(_columnIndexOfPhoneNumbers);
          }
          final String _tmpEmailAddresses;
          if (_stmt.isNull(_columnIndexOfEmailAddresses)) {
            _tmpEmailAddresses = null;
          } else {
            _tmpEmailAddresses = _stmt.getText(_columnIndexOfEmailAddresses);
          }
          final String _tmpNotes;
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null;
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes);
          }
          final byte[] _tmpAvatarData;
          if (_stmt.isNull(_columnIndexOfAvatarData)) {
            _tmpAvatarData = null;
          } else {
            _tmpAvatarData = _stmt.getBlob(_columnIndexOfAvatarData);
          }
          final String _tmpCnIdentifier;
          if (_stmt.isNull(_columnIndexOfCnIdentifier)) {
            _tmpCnIdentifier = null;
          } else {
            _tmpCnIdentifier = _stmt.getText(_columnIndexOfCnIdentifier);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final Long _tmpSyncUpdatedAt;
          if (_stmt.isNull(_columnIndexOfSyncUpdatedAt)) {
            _tmpSyncUpdatedAt = null;
          } else {
            _tmpSyncUpdatedAt = _stmt.getLong(_columnIndexOfSyncUpdatedAt);
          }
          final Boolean _tmpSyncPending;
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfSyncPending)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfSyncPending));
          }
          _tmpSyncPending = _tmp == null ? null : _tmp != 0;
          _item = new Contact(_tmpId,_tmpTorravikId,_tmpGivenName,_tmpFamilyName,_tmpMiddleName,_tmpOrganizationName,_tmpJobTitle,_tmpPhoneNumbers,_tmpEmailAddresses,_tmpNotes,_tmpAvatarData,_tmpCnIdentifier,_tmpCreatedAt,_tmpSyncUpdatedAt,_tmpSyncPending);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * A null argument also finds nothing here, since the WHERE clause uses the same `=` comparison.
   * Callers test the returned Contact against null to learn whether a match exists.
   */
  @Override
  @Nullable
  public Contact existsByTorravikId(@Nullable final String torravikId) {
    // This runs the same query and mapping as getByTorravikId. The result is the first matching
    // contact itself, or null when there is none, not a flag.
    final String _sql = "SELECT * FROM contacts WHERE torravikId = ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (torravikId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, torravikId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTorravikId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "torravikId");
        final int _columnIndexOfGivenName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "givenName");
        final int _columnIndexOfFamilyName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "familyName");
        final int _columnIndexOfMiddleName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "middleName");
        final int _columnIndexOfOrganizationName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "organizationName");
        final int _columnIndexOfJobTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "jobTitle");
        final int _columnIndexOfPhoneNumbers = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "phoneNumbers");
        final int _columnIndexOfEmailAddresses = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "emailAddresses");
        final int _columnIndexOfNotes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "notes");
        final int _columnIndexOfAvatarData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatarData");
        final int _columnIndexOfCnIdentifier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cnIdentifier");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfSyncUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncUpdatedAt");
        final int _columnIndexOfSyncPending = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncPending");
        final Contact _result;
        // Reaching this branch means at least one row matched. The full contact is still built
        // from every column, even though callers may only test it against null.
        if (_stmt.step()) {
          final UUID _tmpId;
          _tmpId = UUIDUtil.convertByteToUUID(_stmt.getBlob(_columnIndexOfId));
          final String _tmpTorravikId;
          if (_stmt.isNull(_columnIndexOfTorravikId)) {
            _tmpTorravikId = null;
          } else {
            _tmpTorravikId = _stmt.getText(_columnIndexOfTorravikId);
          }
          final String _tmpGivenName;
          if (_stmt.isNull(_columnIndexOfGivenName)) {
            _tmpGivenName = null;
          } else {
            _tmpGivenName = _stmt.getText(_columnIndexOfGivenName);
          }
          final String _tmpFamilyName;
          if (_stmt.isNull(_columnIndexOfFamilyName)) {
            _tmpFamilyName = null;
          } else {
            _tmpFamilyName = _stmt.getText(_columnIndexOfFamilyName);
          }
          final String _tmpMiddleName;
          if (_stmt.isNull(_columnIndexOfMiddleName)) {
            _tmpMiddleName = null;
          } else {
            _tmpMiddleName = _stmt.getText(_columnIndexOfMiddleName);
          }
          final String _tmpOrganizationName;
          if (_stmt.isNull(_columnIndexOfOrganizationName)) {
            _tmpOrganizationName = null;
          } else {
            _tmpOrganizationName = _stmt.getText(_columnIndexOfOrganizationName);
          }
          final String _tmpJobTitle;
          if (_stmt.isNull(_columnIndexOfJobTitle)) {
            _tmpJobTitle = null;
          } else {
            _tmpJobTitle = _stmt.getText(_columnIndexOfJobTitle);
          }
          final String _tmpPhoneNumbers;
          if (_stmt.isNull(_columnIndexOfPhoneNumbers)) {
            _tmpPhoneNumbers = null;
          } else {
            _tmpPhoneNumbers = _stmt.getText(_columnIndexOfPhoneNumbers);
          }
          final String _tmpEmailAddresses;
          if (_stmt.isNull(_columnIndexOfEmailAddresses)) {
            _tmpEmailAddresses = null;
          } else {
            _tmpEmailAddresses = _stmt.getText(_columnIndexOfEmailAddresses);
          }
          final String _tmpNotes;
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null;
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes);
          }
          final byte[] _tmpAvatarData;
          if (_stmt.isNull(_columnIndexOfAvatarData)) {
            _tmpAvatarData = null;
          } else {
            _tmpAvatarData = _stmt.getBlob(_columnIndexOfAvatarData);
          }
          final String _tmpCnIdentifier;
          if (_stmt.isNull(_columnIndexOfCnIdentifier)) {
            _tmpCnIdentifier = null;
          } else {
            _tmpCnIdentifier = _stmt.getText(_columnIndexOfCnIdentifier);
          }
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          final Long _tmpSyncUpdatedAt;
          if (_stmt.isNull(_columnIndexOfSyncUpdatedAt)) {
            _tmpSyncUpdatedAt = null;
          } else {
            _tmpSyncUpdatedAt = _stmt.getLong(_columnIndexOfSyncUpdatedAt);
          }
          final Boolean _tmpSyncPending;
          final Integer _tmp;
          if (_stmt.isNull(_columnIndexOfSyncPending)) {
            _tmp = null;
          } else {
            _tmp = (int) (_stmt.getLong(_columnIndexOfSyncPending));
          }
          _tmpSyncPending = _tmp == null ? null : _tmp != 0;
          _result = new Contact(_tmpId,_tmpTorravikId,_tmpGivenName,_tmpFamilyName,_tmpMiddleName,_tmpOrganizationName,_tmpJobTitle,_tmpPhoneNumbers,_tmpEmailAddresses,_tmpNotes,_tmpAvatarData,_tmpCnIdentifier,_tmpCreatedAt,_tmpSyncUpdatedAt,_tmpSyncPending);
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
   * Returns an empty list because no converter class is involved. UUIDs go through UUIDUtil and
   * Booleans through the inline 0/1 mapping shown above.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
