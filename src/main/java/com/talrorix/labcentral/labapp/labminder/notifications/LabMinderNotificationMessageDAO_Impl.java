/*
 * Persists notification messages in the notification_messages SQLite table through a Room
 * RoomDatabase. The constructor builds two reusable statement adapters over that database: one
 * binds all seven string columns for INSERT OR REPLACE, and the other binds only _id for DELETE.
 * insertMessage and deleteMessages each run their whole batch inside one transaction.
 * getAllMessages reads every row through a cursor and builds a new message object from each one.
 */
package com.talrorix.labcentral.labapp.labminder.notifications;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class LabMinderNotificationMessageDAO_Impl implements LabMinderNotificationMessageDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfLabMinderNotificationMessage;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfLabMinderNotificationMessage;

  public LabMinderNotificationMessageDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLabMinderNotificationMessage = new EntityInsertionAdapter<LabMinderNotificationMessage>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an insert whose _id matches an existing row overwrite that row instead
        // of failing; placeholders 1 to 7 follow the listed column order, and bind must use the
        // same indexes.
        return "INSERT OR REPLACE INTO `notification_messages`(`_id`,`_testCellName`,`_subject`,`_date`,`_type`,`_messageContents`,`_status`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LabMinderNotificationMessage value) {
        // Each null field is bound explicitly as SQL NULL instead of being passed to bindString.
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
        if (value.get_testCellName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.get_testCellName());
        }
        if (value.get_subject() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.get_subject());
        }
        if (value.get_date() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.get_date());
        }
        if (value.get_type() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.get_type());
        }
        if (value.get_messageContents() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.get_messageContents());
        }
        if (value.get_status() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.get_status());
        }
      }
    };
    this.__deletionAdapterOfLabMinderNotificationMessage = new EntityDeletionOrUpdateAdapter<LabMinderNotificationMessage>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on _id alone, and every other field is ignored; a message with a null
        // _id binds NULL, and in SQL `_id = NULL` matches no row.
        return "DELETE FROM `notification_messages` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LabMinderNotificationMessage value) {
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
      }
    };
  }

  @Override
  public void insertMessage(LabMinderNotificationMessage... messages) {
    // setTransactionSuccessful is reached only if every insert succeeds, so endTransaction in
    // finally either commits the batch or rolls it all back. For example, if the second of three
    // messages throws, none of the three is saved.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLabMinderNotificationMessage.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMessages(LabMinderNotificationMessage... messages) {
    __db.beginTransaction();
    try {
      // Runs the delete once for each message; a message with no matching row changes nothing.
      __deletionAdapterOfLabMinderNotificationMessage.handleMultiple(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LabMinderNotificationMessage> getAllMessages() {
    final String _sql = "SELECT * FROM notification_messages";
    // Zero arguments because the query has no placeholders; the statement is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is absent.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfTestCellName = _cursor.getColumnIndexOrThrow("_testCellName");
      final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("_subject");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("_date");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("_type");
      final int _cursorIndexOfMessageContents = _cursor.getColumnIndexOrThrow("_messageContents");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("_status");
      // Sized from the row count; an empty table returns an empty list, not null.
      final List<LabMinderNotificationMessage> _result = new ArrayList<LabMinderNotificationMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LabMinderNotificationMessage _item;
        final String _tmp_id;
        // getString returns null for NULL columns, so null fields come back as null.
        _tmp_id = _cursor.getString(_cursorIndexOfId);
        final String _tmp_testCellName;
        _tmp_testCellName = _cursor.getString(_cursorIndexOfTestCellName);
        final String _tmp_subject;
        _tmp_subject = _cursor.getString(_cursorIndexOfSubject);
        final String _tmp_date;
        _tmp_date = _cursor.getString(_cursorIndexOfDate);
        final String _tmp_type;
        _tmp_type = _cursor.getString(_cursorIndexOfType);
        final String _tmp_messageContents;
        _tmp_messageContents = _cursor.getString(_cursorIndexOfMessageContents);
        final String _tmp_status;
        _tmp_status = _cursor.getString(_cursorIndexOfStatus);
        // The constructor arguments must follow the same column order as the insert.
        _item = new LabMinderNotificationMessage(_tmp_id,_tmp_testCellName,_tmp_subject,_tmp_date,_tmp_type,_tmp_messageContents,_tmp_status);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even if building an object throws.
      _cursor.close();
      _statement.release();
    }
  }
}
