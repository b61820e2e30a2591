// Stands in for ActiveAndroid's query.From: the table of a Select or a Delete, with its where
// clause (values bound to its "?") and its order.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String[] args;
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    /**
     * A second call replaces the clause and its values in this stub, where ActiveAndroid joins
     * clauses with AND; values bind as strings here, so a Boolean becomes "true" rather than
     * ActiveAndroid's 1.
     */
    public From where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    // The matching rows, or, for a Delete, deletes them and returns null.
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase().delete(TableInfo.name(type), where, args);
            return null;
        }
        return query(null);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query(String limit) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        List<T> rows = new ArrayList<T>();
        Cursor cursor = db.query(TableInfo.name(type), null, where, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                rows.add((T) TableInfo.read(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
