/*
 * Implements the Room database over four tables: dashboards, testcells, notification_messages and
 * labscheduler_testrequests. createOpenHelper wraps a delegate that creates, drops and checks
 * these tables and turns foreign keys on at every open, and it obtains the SupportSQLiteOpenHelper
 * from the configured factory. Each of the four DAO getters builds its DAO on the first call,
 * bound to this database, and returns that same object on later calls. clearAllTables empties
 * every table in one transaction and then compacts the database file.
 */
package com.talrorix.labcentral.labapp;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.talrorix.labcentral.labapp.dashboard.DashboardDAO;
import com.talrorix.labcentral.labapp.dashboard.DashboardDAO_Impl;
import com.talrorix.labcentral.labapp.labminder.notifications.LabMinderNotificationMessageDAO;
import com.talrorix.labcentral.labapp.labminder.notifications.LabMinderNotificationMessageDAO_Impl;
import com.talrorix.labcentral.labapp.labscheduler.LabSchedulerDAO;
import com.talrorix.labcentral.labapp.labscheduler.LabSchedulerDAO_Impl;
import com.talrorix.labcentral.labapp.testcell.TestCellDAO;
import com.talrorix.labcentral.labapp.testcell.TestCellDAO_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is set once by its getter; volatile lets the unlocked first
   * check in the getter see a fully built DAO that another thread wrote.
   */
  private volatile DashboardDAO _dashboardDAO;

  private volatile TestCellDAO _testCellDAO;

  private volatile LabMinderNotificationMessageDAO _labMinderNotificationMessageDAO;

  private volatile LabSchedulerDAO _labSchedulerDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 6 given to the delegate is the schema version, and the two hash strings identify the
    // expected schema; the first must equal the value that createAllTables stores in
    // room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this run on a file that already holds some of the tables without
        // failing. The integer Id keys use AUTOINCREMENT, while the two TEXT keys further down are
        // NOT NULL, so callers must supply them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `dashboards` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `_name` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `testcells` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `_name` TEXT, `_dashboard` INTEGER, `_type` INTEGER, FOREIGN KEY(`_dashboard`) REFERENCES `dashboards`(`Id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notification_messages` (`_id` TEXT NOT NULL, `_testCellName` TEXT, `_subject` TEXT, `_date` TEXT, `_type` TEXT, `_messageContents` TEXT, `_status` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `labscheduler_testrequests` (`Id` TEXT NOT NULL, `_projName` TEXT, `_description` TEXT, `_status` TEXT, `_percentComplete` TEXT, `_statusTime` TEXT, `_statusDuration` TEXT, `_cost` TEXT, `_roles` TEXT, `_actions` TEXT, `_engineer` TEXT, `_state` TEXT, `_testcell` TEXT, PRIMARY KEY(`Id`))");
        // room_master_table keeps a single row with id 42, and INSERT OR REPLACE overwrites that
        // row, so it always carries the current schema hash that later opens compare against.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1010ab52a104d116a2cc5aef175b0565\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the four data tables but not room_master_table, so a following createAllTables
        // rewrites the hash row in place.
        _db.execSQL("DROP TABLE IF EXISTS `dashboards`");
        _db.execSQL("DROP TABLE IF EXISTS `testcells`");
        _db.execSQL("DROP TABLE IF EXISTS `notification_messages`");
        _db.execSQL("DROP TABLE IF EXISTS `labscheduler_testrequests`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds any RoomDatabase.Callback objects registered on the builder and may be
        // null when none were added, so it is checked before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // SQLite leaves foreign keys off by default, so they are switched on at every open;
        // without this, the ON DELETE CASCADE on testcells._dashboard would not remove a deleted
        // dashboard's test cells.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking for the tables listed in createInvalidationTracker.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected layout of each table and compares it with what TableInfo.read finds,
        // and any difference throws IllegalStateException naming the table. In each Column the
        // boolean is NOT NULL and the last number is the primary key position. For example, Id is
        // INTEGER, nullable and key column 1, while _name is TEXT and not part of the key (0).
        final HashMap<String, TableInfo.Column> _columnsDashboards = new HashMap<String, TableInfo.Column>(2);
        _columnsDashboards.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        _columnsDashboards.put("_name", new TableInfo.Column("_name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDashboards = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDashboards = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDashboards = new TableInfo("dashboards", _columnsDashboards, _foreignKeysDashboards, _indicesDashboards);
        final TableInfo _existingDashboards = TableInfo.read(_db, "dashboards");
        if (! _infoDashboards.equals(_existingDashboards)) {
          throw new IllegalStateException("Migration didn't properly handle dashboards(com.talrorix.labcentral.labapp.dashboard.Dashboard).\n"
                  + " Expected:\n" + _infoDashboards + "\n"
                  + " Found:\n" + _existingDashboards);
        }
        final HashMap<String, TableInfo.Column> _columnsTestcells = new HashMap<String, TableInfo.Column>(4);
        _columnsTestcells.put("Id", new TableInfo.Column("Id", "INTEGER", false, 1));
        _columnsTestcells.put("_name", new TableInfo.Column("_name", "TEXT", false, 0));
        _columnsTestcells.put("_dashboard", new TableInfo.Column("_dashboard", "INTEGER", false, 0));
        _columnsTestcells.put("_type", new TableInfo.Column("_type", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTestcells = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action and
        // then the matching column lists. Together they mirror _dashboard REFERENCES
        // dashboards(Id) with CASCADE on delete and NO ACTION on update, as in createAllTables.
        _foreignKeysTestcells.add(new TableInfo.ForeignKey("dashboards", "CASCADE", "NO ACTION",Arrays.asList("_dashboard"), Arrays.asList("Id")));
        final HashSet<TableInfo.Index> _indicesTestcells = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTestcells = new TableInfo("testcells", _columnsTestcells, _foreignKeysTestcells, _indicesTestcells);
        final TableInfo _existingTestcells = TableInfo.read(_db, "testcells");
        if (! _infoTestcells.equals(_existingTestcells)) {
          throw new IllegalStateException("Migration didn't properly handle testcells(com.talrorix.labcentral.labapp.testcell.TestCell).\n"
                  + " Expected:\n" + _infoTestcells + "\n"
                  + " Found:\n" + _existingTestcells);
        }
        final HashMap<String, TableInfo.Column> _columnsNotificationMessages = new HashMap<String, TableInfo.Column>(7);
        // Unlike the integer keys above, _id is TEXT and NOT NULL (true), matching its CREATE
        // statement.
        _columnsNotificationMessages.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsNotificationMessages.put("_testCellName", new TableInfo.Column("_testCellName", "TEXT", false, 0));
        _columnsNotificationMessages.put("_subject", new TableInfo.Column("_subject", "TEXT", false, 0));
        _columnsNotificationMessages.put("_date", new TableInfo.Column("_date", "TEXT", false, 0));
        _columnsNotificationMessages.put("_type", new TableInfo.Column("_type", "TEXT", false, 0));
        _columnsNotificationMessages.put("_messageContents", new TableInfo.Column("_messageContents", "TEXT", false, 0));
        _columnsNotificationMessages.put("_status", new TableInfo.Column("_status", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotificationMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotificationMessages = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotificationMessages = new TableInfo("notification_messages", _columnsNotificationMessages, _foreignKeysNotificationMessages, _indicesNotificationMessages);
        final TableInfo _existingNotificationMessages = TableInfo.read(_db, "notification_messages");
        if (! _infoNotificationMessages.equals(_existingNotificationMessages)) {
          throw new IllegalStateException("Migration didn't properly handle notification_messages(com.talrorix.labcentral.labapp.labminder.notifications.LabMinderNotificationMessage).\n"
                  + " Expected:\n" + _infoNotificationMessages + "\n"
                  + " Found:\n" + _existingNotificationMessages);
        }
        final HashMap<String, TableInfo.Column> _columnsLabschedulerTestrequests = new HashMap<String, TableInfo.Column>(13);
        // All thirteen columns are TEXT, including _percentComplete and _cost, because the CREATE
        // statement declares them that way; changing a type in only one of the two places makes
        // this check fail.
        _columnsLabschedulerTestrequests.put("Id", new TableInfo.Column("Id", "TEXT", true, 1));
        _columnsLabschedulerTestrequests.put("_projName", new TableInfo.Column("_projName", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_description", new TableInfo.Column("_description", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_status", new TableInfo.Column("_status", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_percentComplete", new TableInfo.Column("_percentComplete", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_statusTime", new TableInfo.Column("_statusTime", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_statusDuration", new TableInfo.Column("_statusDuration", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_cost", new TableInfo.Column("_cost", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_roles", new TableInfo.Column("_roles", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_actions", new TableInfo.Column("_actions", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_engineer", new TableInfo.Column("_engineer", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_state", new TableInfo.Column("_state", "TEXT", false, 0));
        _columnsLabschedulerTestrequests.put("_testcell", new TableInfo.Column("_testcell", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLabschedulerTestrequests = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLabschedulerTestrequests = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLabschedulerTestrequests = new TableInfo("labscheduler_testrequests", _columnsLabschedulerTestrequests, _foreignKeysLabschedulerTestrequests, _indicesLabschedulerTestrequests);
        final TableInfo _existingLabschedulerTestrequests = TableInfo.read(_db, "labscheduler_testrequests");
        if (! _infoLabschedulerTestrequests.equals(_existingLabschedulerTestrequests)) {
          throw new IllegalStateException("Migration didn't properly handle labscheduler_testrequests(com.talrorix.labcentral.labapp.labscheduler.TestRequest).\n"
                  + " Expected:\n" + _infoLabschedulerTestrequests + "\n"
                  + " Found:\n" + _existingLabschedulerTestrequests);
        }
      }
    }, "1010ab52a104d116a2cc5aef175b0565", "d4ace90333906ed65f0504b5d427bcaa");
    // The helper takes the database file name from the builder configuration and receives the
    // callback above, so every create, open and version change goes through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists the tables whose writes are tracked, so observers of queries over them learn of
    // changes; a new table must also be added here.
    return new InvalidationTracker(this, "dashboards","testcells","notification_messages","labscheduler_testrequests");
  }

  @Override
  public void clearAllTables() {
    // RoomDatabase's guard against running this clear on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferring the checks to commit lets rows be deleted in any order, such as dashboards
        // before the testcells that refer to them, without an immediate constraint error.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `dashboards`");
      _db.execSQL("DELETE FROM `testcells`");
      _db.execSQL("DELETE FROM `notification_messages`");
      _db.execSQL("DELETE FROM `labscheduler_testrequests`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint moves logged pages into the main file, and VACUUM then shrinks that
      // file. VACUUM cannot run inside a transaction, so it is skipped if one is still open, for
      // example one begun by an outer caller.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DashboardDAO dashboardDAO() {
    // Once the DAO exists, this returns it without locking; the second null check inside the lock
    // stops two threads from each building a DashboardDAO_Impl.
    if (_dashboardDAO != null) {
      return _dashboardDAO;
    } else {
      synchronized(this) {
        if(_dashboardDAO == null) {
          _dashboardDAO = new DashboardDAO_Impl(this);
        }
        return _dashboardDAO;
      }
    }
  }

  @Override
  public TestCellDAO testCellDAO() {
    // Uses the same double-checked pattern as dashboardDAO, so one TestCellDAO_Impl serves every
    // caller of this database.
    if (_testCellDAO != null) {
      return _testCellDAO;
    } else {
      synchronized(this) {
        if(_testCellDAO == null) {
          _testCellDAO = new TestCellDAO_Impl(this);
        }
        return _testCellDAO;
      }
    }
  }

  @Override
  public LabMinderNotificationMessageDAO messagesDAO() {
    // The field name differs from the method name messagesDAO, but creation follows the same lazy,
    // locked pattern.
    if (_labMinderNotificationMessageDAO != null) {
      return _labMinderNotificationMessageDAO;
    } else {
      synchronized(this) {
        if(_labMinderNotificationMessageDAO == null) {
          _labMinderNotificationMessageDAO = new LabMinderNotificationMessageDAO_Impl(this);
        }
        return _labMinderNotificationMessageDAO;
      }
    }
  }

  @Override
  public LabSchedulerDAO labSchedulerDAO() {
    // Locking on this shares one monitor with the other three getters, so only one DAO is built at
    // a time.
    if (_labSchedulerDAO != null) {
      return _labSchedulerDAO;
    } else {
      synchronized(this) {
        if(_labSchedulerDAO == null) {
          _labSchedulerDAO = new LabSchedulerDAO_Impl(this);
        }
        return _labSchedulerDAO;
      }
    }
  }
}
