// Part of the stand-in for ActiveAndroid: maps a Model class to its table (the @Table name, the
// @Column fields of the class and its superclasses) and a Model to and from a table row.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class TableInfo {

    private TableInfo() {
    }

    public static String name(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static String column(Field f) {
        return f.getAnnotation(Column.class).name();
    }

    // The row id is the column "Id"; int and long fields are INTEGER, double REAL, String TEXT.
    static String createSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + name(type) + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(type)) {
            Class<?> t = f.getType();
            // Only int, long, double and String fields are mapped here, and any other type throws;
            // ActiveAndroid also stores other field types, such as boolean.
            String sqlType = t == int.class || t == long.class ? "INTEGER" : t == double.class ? "REAL" : t == String.class ? "TEXT" : null;
            if (sqlType == null) {
                throw new IllegalArgumentException("Column type not handled: " + f);
            }
            sql.append(", ").append(column(f)).append(' ').append(sqlType);
        }
        return sql.append(')').toString();
    }

    static ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(model.getClass())) {
                Object value = f.get(model);
                if (value == null) {
                    values.putNull(column(f));
                } else if (value instanceof Integer) {
                    values.put(column(f), (Integer) value);
                } else if (value instanceof Long) {
                    values.put(column(f), (Long) value);
                } else if (value instanceof Double) {
                    values.put(column(f), (Double) value);
                } else {
                    values.put(column(f), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    // A new instance (through the no-argument constructor) holding the cursor's current row.
    public static <T extends Model> T read(Class<T> type, Cursor cursor) {
        try {
            T model = type.getDeclaredConstructor().newInstance();
            model.mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field f : fields(type)) {
                int i = cursor.getColumnIndexOrThrow(column(f));
                Class<?> t = f.getType();
                if (t == int.class) {
                    f.setInt(model, cursor.getInt(i));
                } else if (t == long.class) {
                    f.setLong(model, cursor.getLong(i));
                } else if (t == double.class) {
                    f.setDouble(model, cursor.getDouble(i));
                } else {
                    f.set(model, cursor.isNull(i) ? null : cursor.getString(i));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
