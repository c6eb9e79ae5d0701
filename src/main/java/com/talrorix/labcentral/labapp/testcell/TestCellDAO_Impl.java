/*
 * Maps TestCell objects to and from the testcells table through Room. The constructor builds two
 * adapters, one that inserts or replaces a row keyed by Id and one that deletes rows by Id.
 * insertTestCells and deleteTestCells run those adapters over all the given cells inside a single
 * transaction, so either every cell is written or none is. getTestCellsForDashboard runs a
 * one-argument SELECT and turns each cursor row back into a TestCell, with NULL columns becoming
 * null fields.
 */
package com.talrorix.labcentral.labapp.testcell;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class TestCellDAO_Impl implements TestCellDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTestCell;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTestCell;

  public TestCellDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTestCell = new EntityInsertionAdapter<TestCell>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a cell whose Id already exists overwrite the stored row instead of
        // failing the insert.
        return "INSERT OR REPLACE INTO `testcells`(`Id`,`_name`,`_dashboard`,`_type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TestCell value) {
        // Each nullable field binds NULL rather than being unboxed, since unboxing a null Integer
        // would throw; indexes 1 to 4 follow the column order of the INSERT.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.get_name() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.get_name());
        }
        if (value.get_dashboard() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.get_dashboard());
        }
        if (value.get_type() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.get_type());
        }
      }
    };
    this.__deletionAdapterOfTestCell = new EntityDeletionOrUpdateAdapter<TestCell>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `testcells` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TestCell value) {
        // A cell with a null Id binds NULL, and in SQL `Id = NULL` matches no row, so such a cell
        // deletes nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
  }

  @Override
  public void insertTestCells(TestCell... cells) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfTestCell.insert(cells);
      // Marking success before endTransaction is what commits; if insert throws, finally ends the
      // transaction unmarked and every row of this call is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTestCells(TestCell... cells) {
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the DELETE once per cell, all within the surrounding
      // transaction.
      __deletionAdapterOfTestCell.handleMultiple(cells);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TestCell> getTestCellsForDashboard(int id) {
    final String _sql = "SELECT * FROM testcells WHERE _dashboard = ?";
    // The pooled query is sized for one argument and is returned to the pool by release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once by name; a missing column throws here instead of
      // returning bad data per row.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("_name");
      final int _cursorIndexOfDashboard = _cursor.getColumnIndexOrThrow("_dashboard");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("_type");
      final List<TestCell> _result = new ArrayList<TestCell>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TestCell _item;
        final Integer _tmpId;
        // The isNull check keeps a NULL column as null instead of whatever number getInt would
        // produce for it.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpName;
        // No isNull check is needed here because getString already yields null for a NULL column.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Integer _tmpDashboard;
        if (_cursor.isNull(_cursorIndexOfDashboard)) {
          _tmpDashboard = null;
        } else {
          _tmpDashboard = _cursor.getInt(_cursorIndexOfDashboard);
        }
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        _item = new TestCell(_tmpId,_tmpName,_tmpDashboard,_tmpType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement here runs even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
