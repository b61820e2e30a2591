// Stands in for ActiveAndroid's query.Delete: new Delete().from(X.class).where(...).execute() deletes rows of X.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
