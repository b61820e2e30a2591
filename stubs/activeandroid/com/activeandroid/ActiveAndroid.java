// Stands in for ActiveAndroid's ActiveAndroid: initialize opens one SQLite database holding a table
// for each of the app's models.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlano.totalcarcare.entities.Carburant;
import com.norlano.totalcarcare.entities.Modele;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Rappel;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.entities.Station;
import com.norlano.totalcarcare.entities.Vehicule;

public final class ActiveAndroid {
    private static final Class<?>[] MODELS = {
            Vehicule.class, Operation.class, Rappel.class, RappelDocument.class, Carburant.class, Modele.class, Station.class
    };

    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    // Called from Application.onCreate; a new call (a new Application) drops the previous helper.
    public static synchronized void initialize(Context context) {
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(context, "Application.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> model : MODELS) {
                    db.execSQL(TableInfo.createSql(model));
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }
}
