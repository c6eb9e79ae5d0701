/*
 * Stand-in for the ActiveAndroid library, written from the app's callers.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of one Model class: its name and its @Column fields, including inherited ones. A
 * column is named after its field. Supported field types: String, int, long, boolean and other
 * Model classes, which are stored as their row id and loaded again when a row is read.
 */
public final class TableInfo {

    public static final String ID = "Id";

    private static final Map<Class<? extends Model>, TableInfo> sTables = new HashMap<>();

    private final Class<? extends Model> _type;
    private final String _name;
    private final List<Field> _columns = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        _type = type;
        Table table = type.getAnnotation(Table.class);
        _name = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    sqlType(field);
                    field.setAccessible(true);
                    _columns.add(field);
                }
            }
        }
    }

    public static synchronized TableInfo get(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sTables.put(type, info);
        }
        return info;
    }

    public String getName() {
        return _name;
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(_name)
                .append(" (")
                .append(ID)
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : _columns) {
            Column column = field.getAnnotation(Column.class);
            // Columns are always named after their field in this stub, whereas ActiveAndroid takes
            // the name given in @Column when one is set and falls back to the field name.
            sql.append(", ").append(field.getName()).append(' ').append(sqlType(field));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (Model.class.isAssignableFrom(field.getType())) {
                sql.append(" REFERENCES ")
                        .append(get(field.getType().asSubclass(Model.class)).getName())
                        .append('(').append(ID).append(") ON DELETE ")
                        .append(column.onDelete().name().replace('_', ' '));
            }
        }
        return sql.append(')').toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : _columns) {
                String name = field.getName();
                Class<?> type = field.getType();
                if (type == String.class) {
                    values.put(name, (String) field.get(model));
                } else if (type == int.class) {
                    values.put(name, field.getInt(model));
                } else if (type == long.class) {
                    values.put(name, field.getLong(model));
                } else if (type == boolean.class) {
                    values.put(name, field.getBoolean(model) ? 1 : 0);
                } else {
                    Model reference = (Model) field.get(model);
                    values.put(name, reference != null ? reference.getId() : null);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Builds a model from the cursor's current row, which must hold all of the table's columns.
     */
    public <T extends Model> T read(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = _type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            for (Field field : _columns) {
                int index = cursor.getColumnIndexOrThrow(field.getName());
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(model, cursor.isNull(index) ? null : cursor.getString(index));
                } else if (type == int.class) {
                    field.setInt(model, cursor.getInt(index));
                } else if (type == long.class) {
                    field.setLong(model, cursor.getLong(index));
                } else if (type == boolean.class) {
                    field.setBoolean(model, cursor.getInt(index) != 0);
                } else {
                    field.set(model, cursor.isNull(index)
                            ? null
                            : Model.load(type.asSubclass(Model.class), cursor.getLong(index)));
                }
            }
            @SuppressWarnings("unchecked") T result = (T) model;
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sqlType(Field field) {
        Class<?> type = field.getType();
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == long.class || type == boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        // Any field type other than String, int, long, boolean or a Model gives
        // IllegalArgumentException in this stub, whereas ActiveAndroid also maps types such as
        // double and float to REAL columns.
        throw new IllegalArgumentException("Unsupported column type " + type.getName() + " of " + field);
    }
}
