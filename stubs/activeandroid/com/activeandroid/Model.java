// Stands in for ActiveAndroid's Model: one row of the table named by the subclass's @Table, its
// columns the @Column fields, its key the "Id" column.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

public abstract class Model {
    Long mId;

    public final Long getId() {
        return mId;
    }

    // Inserts the row the first time, updates it afterwards; returns the row id.
    public final long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String table = TableInfo.name(getClass());
        ContentValues values = TableInfo.values(this);
        if (mId == null) {
            mId = db.insertOrThrow(table, null, values);
        } else {
            db.update(table, values, "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(TableInfo.name(getClass()), "Id = ?", new String[]{String.valueOf(mId)});
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id = ?", id).executeSingle();
    }
}
