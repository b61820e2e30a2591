// Stands in for ActiveAndroid's query.Select: new Select().from(X.class)...execute() reads rows of X.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
