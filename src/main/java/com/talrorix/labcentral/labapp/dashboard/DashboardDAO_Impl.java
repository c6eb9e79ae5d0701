/*
 * Implements the dashboard queries over the Room database. The two statement adapters are built
 * once in the constructor and reused. Writes run inside a transaction that is committed only if
 * the statement returns normally. Reads map each cursor row to a Dashboard and close the cursor
 * and release the pooled query in a finally block, even when mapping throws.
 */
package com.talrorix.labcentral.labapp.dashboard;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public final class DashboardDAO_Impl implements DashboardDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDashboard;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDashboard;

  public DashboardDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDashboard = new EntityInsertionAdapter<Dashboard>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that collides on a unique constraint is removed and the new one
        // written, so an insert does not fail on a duplicate key.
        return "INSERT OR REPLACE INTO `dashboards`(`Id`,`_name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Dashboard value) {
        // A null Id is bound as SQL NULL rather than skipped, so both placeholders are always
        // filled.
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
      }
    };
    this.__deletionAdapterOfDashboard = new EntityDeletionOrUpdateAdapter<Dashboard>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on Id alone and the name is not bound; an entity with a null Id binds
        // NULL, which equals no row, so nothing is deleted.
        return "DELETE FROM `dashboards` WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Dashboard value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
  }

  @Override
  public long insertDashboard(Dashboard dashboard) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfDashboard.insertAndReturnId(dashboard);
      // Without this mark endTransaction rolls back, so an exception from the insert discards the
      // write.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDashboards(Dashboard... dashboards) {
    __db.beginTransaction();
    try {
      // Deletes each entity within the one transaction, so a failure part way through keeps none
      // of the deletions; an empty array deletes nothing.
      __deletionAdapterOfDashboard.handleMultiple(dashboards);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Dashboard getDashboardByName(String name) {
    final String _sql = "SELECT * FROM dashboards WHERE _name = ?";
    // Takes a pooled query with one argument slot; it must be released afterwards for the pool to
    // reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      // A null name binds NULL, and _name = NULL is never true in SQL, so the lookup then returns
      // null.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("_name");
      final Dashboard _result;
      // Only the first matching row is read; with duplicate names the rest are ignored, and no
      // match yields null.
      if(_cursor.moveToFirst()) {
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result = new Dashboard(_tmpId,_tmpName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Dashboard> getAllDashboards() {
    final String _sql = "SELECT * FROM dashboards";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("Id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("_name");
      // Presized to the row count; an empty table returns an empty list, not null.
      final List<Dashboard> _result = new ArrayList<Dashboard>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Dashboard _item;
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item = new Dashboard(_tmpId,_tmpName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
