/*
 * Stand-in for the ActiveAndroid library, written from the app's callers.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

import java.util.List;

/**
 * A row of the table of its class. getId() is null until the first save inserts the row; later
 * saves update that row. delete() keeps the id, so saving a deleted model changes nothing.
 */
public abstract class Model {

    private Long _rowId;

    public final Long getId() {
        return _rowId;
    }

    final void setId(Long id) {
        _rowId = id;
    }

    public void save() {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase database = Cache.openDatabase();
        if (_rowId == null) {
            long id = database.insert(info.getName(), TableInfo.ID, info.toValues(this));
            if (id != -1) {
                _rowId = id;
            }
        } else {
            database.update(info.getName(), info.toValues(this), TableInfo.ID + " = ?",
                    new String[] {String.valueOf(_rowId)});
        }
    }

    public void delete() {
        Cache.openDatabase().delete(TableInfo.get(getClass()).getName(), TableInfo.ID + " = ?",
                new String[] {String.valueOf(_rowId)});
    }

    /**
     * The row with that id, or null if there is none.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(TableInfo.ID + " = ?", id).executeSingle();
    }

    /**
     * The rows of type whose column foreignKey refers to this model.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }
}
