/*
 * Carries out LabSchedulerDAO against a RoomDatabase using prepared SQLite statements. The
 * constructor builds one insertion adapter and one deletion adapter. Each pairs an SQL string with
 * a bind method that copies TestRequest fields into the statement's numbered parameters. Insert
 * and delete wrap their whole varargs batch in a single transaction. The select reads its cursor
 * column by column into new TestRequest objects.
 */
package com.talrorix.labcentral.labapp.labscheduler;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LabSchedulerDAO_Impl implements LabSchedulerDAO {
  private final RoomDatabase __db;

  // Held as raw types while the typed anonymous subclasses are built in the constructor, which is
  // why unchecked warnings are suppressed on the class.
  private final EntityInsertionAdapter __insertionAdapterOfTestRequest;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTestRequest;

  public LabSchedulerDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTestRequest = new EntityInsertionAdapter<TestRequest>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE carries out the REPLACE conflict strategy declared on the interface;
        // bind fills the 13 placeholders in this column order.
        return "INSERT OR REPLACE INTO `labscheduler_testrequests`(`Id`,`_projName`,`_description`,`_status`,`_percentComplete`,`_statusTime`,`_statusDuration`,`_cost`,`_roles`,`_actions`,`_engineer`,`_state`,`_testcell`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TestRequest value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.get_projName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.get_projName());
        }
        if (value.get_description() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.get_description());
        }
        if (value.get_status() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.get_status());
        }
        if (value.get_percentComplete() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.get_percentComplete());
        }
        if (value.get_statusTime() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.get_statusTime());
        }
        if (value.get_statusDuration() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.get_statusDuration());
        }
        if (value.get_cost() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.get_cost());
        }
        if (value.get_roles() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.get_roles());
        }
        if (value.get_actions() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.get_actions());
        }
        if (value.get_engineer() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.get_engineer());
        }
        if (value.get_state() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.get_state());
        }
        if (value.get_testcell() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.get_testcell());
        }
      }
    };
    this.__deletionAdapterOfTestRequest = new EntityDeletionOrUpdateAdapter<TestRequest>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only by Id, so the passed request's other fields don't affect which row
        // goes. A null Id binds NULL, and since = never matches NULL in SQL, nothing is deleted.
        return "DELETE FROM `labscheduler_testrequests` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TestRequest value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
  }

  @Override
  public void insertTestRequest(TestRequest... testRequests) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
    // back. Either every passed request is written or none is.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTestRequest.insert(testRequests);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTestRequest(TestRequest... testRequests) {
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the DELETE once per entity, and all of them share this one
      // transaction.
      __deletionAdapterOfTestRequest.handleMultiple(testRequests);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TestRequest> getAllTestRequests() {
    final String _sql = "SELECT * FROM labscheduler_testrequests";
    // Acquires a pooled query object with zero bind arguments; it is released in finally once the
    // cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // IllegalArgumentException if the result lacks any of these columns.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOf_projName = _cursor.getColumnIndexOrThrow("_projName");
      final int _cursorIndexOf_description = _cursor.getColumnIndexOrThrow("_description");
      final int _cursorIndexOf_status = _cursor.getColumnIndexOrThrow("_status");
      final int _cursorIndexOf_percentComplete = _cursor.getColumnIndexOrThrow("_percentComplete");
      final int _cursorIndexOf_statusTime = _cursor.getColumnIndexOrThrow("_statusTime");
      final int _cursorIndexOf_statusDuration = _cursor.getColumnIndexOrThrow("_statusDuration");
      final int _cursorIndexOf_cost = _cursor.getColumnIndexOrThrow("_cost");
      final int _cursorIndexOf_roles = _cursor.getColumnIndexOrThrow("_roles");
      final int _cursorIndexOf_actions = _cursor.getColumnIndexOrThrow("_actions");
      final int _cursorIndexOf_engineer = _cursor.getColumnIndexOrThrow("_engineer");
      final int _cursorIndexOf_state = _cursor.getColumnIndexOrThrow("_state");
      final int _cursorIndexOf_testcell = _cursor.getColumnIndexOrThrow("_testcell");
      // Sized to the row count up front; an empty table gives an empty list, not null.
      final List<TestRequest> _result = new ArrayList<TestRequest>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TestRequest _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmp_projName;
        _tmp_projName = _cursor.getString(_cursorIndexOf_projName);
        final String _tmp_description;
        _tmp_description = _cursor.getString(_cursorIndexOf_description);
        final String _tmp_status;
        _tmp_status = _cursor.getString(_cursorIndexOf_status);
        final String _tmp_percentComplete;
        _tmp_percentComplete = _cursor.getString(_cursorIndexOf_percentComplete);
        final String _tmp_statusTime;
        _tmp_statusTime = _cursor.getString(_cursorIndexOf_statusTime);
        final String _tmp_statusDuration;
        _tmp_statusDuration = _cursor.getString(_cursorIndexOf_statusDuration);
        final String _tmp_cost;
        _tmp_cost = _cursor.getString(_cursorIndexOf_cost);
        final String _tmp_roles;
        _tmp_roles = _cursor.getString(_cursorIndexOf_roles);
        final String _tmp_actions;
        _tmp_actions = _cursor.getString(_cursorIndexOf_actions);
        final String _tmp_engineer;
        _tmp_engineer = _cursor.getString(_cursorIndexOf_engineer);
        final String _tmp_state;
        _tmp_state = _cursor.getString(_cursorIndexOf_state);
        final String _tmp_testcell;
        _tmp_testcell = _cursor.getString(_cursorIndexOf_testcell);
        // Arguments follow the constructor's parameter order, which matches the table's column
        // order; NULL columns arrive as null strings.
        _item = new TestRequest(_tmpId,_tmp_projName,_tmp_description,_tmp_status,_tmp_percentComplete,_tmp_statusTime,_tmp_statusDuration,_tmp_cost,_tmp_roles,_tmp_actions,_tmp_engineer,_tmp_state,_tmp_testcell);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when reading a row throws, so the cursor is always closed and the query returned
      // to the pool.
      _cursor.close();
      _statement.release();
    }
  }
}
