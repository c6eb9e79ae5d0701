/*
 * Stand-in for the ActiveAndroid library, written from the app's callers.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The table part of a Select or Delete. Each where/and clause may hold `?` placeholders, filled
 * in order by its arguments; the clauses are joined by AND. Arguments are bound with their own
 * type: numbers as numbers, Booleans as 1 or 0, null as NULL, anything else as its string.
 */
public final class From<T extends Model> {

    private final Class<T> _type;
    private final boolean _delete;
    private final List<String> _clauses = new ArrayList<>();
    private final List<Object> _arguments = new ArrayList<>();

    From(Class<T> type, boolean delete) {
        _type = type;
        _delete = delete;
    }

    public From<T> where(String clause, Object... arguments) {
        _clauses.add(clause);
        Collections.addAll(_arguments, arguments);
        return this;
    }

    public From<T> and(String clause, Object... arguments) {
        return where(clause, arguments);
    }

    /**
     * The matching rows, in a list the caller may change; a Delete removes them and returns an
     * empty list.
     */
    public List<T> execute() {
        if (_delete) {
            Cache.openDatabase().execSQL("DELETE FROM " + getTableName() + getWhere(), _arguments.toArray());
            return new ArrayList<>(0);
        }
        Cursor cursor = query("SELECT * FROM " + getTableName() + getWhere());
        try {
            TableInfo info = TableInfo.get(_type);
            List<T> rows = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                rows.add(info.<T>read(cursor));
            }
            return rows;
        } finally {
            cursor.close();
        }
    }

    /**
     * The first matching row, or null.
     */
    public T executeSingle() {
        Cursor cursor = query("SELECT * FROM " + getTableName() + getWhere() + " LIMIT 1");
        try {
            return cursor.moveToFirst() ? TableInfo.get(_type).<T>read(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public boolean exists() {
        return count() > 0;
    }

    public int count() {
        Cursor cursor = query("SELECT COUNT(*) FROM " + getTableName() + getWhere());
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    private String getTableName() {
        return TableInfo.get(_type).getName();
    }

    private String getWhere() {
        if (_clauses.isEmpty()) {
            return "";
        }
        StringBuilder where = new StringBuilder(" WHERE ");
        for (int i = 0; i < _clauses.size(); i++) {
            if (i > 0) {
                where.append(" AND ");
            }
            where.append('(').append(_clauses.get(i)).append(')');
        }
        return where.toString();
    }

    private Cursor query(String sql) {
        final Object[] arguments = _arguments.toArray();
        return Cache.openDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < arguments.length; i++) {
                    DatabaseUtils.bindObjectToProgram(query, i + 1, arguments[i]);
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }
}
