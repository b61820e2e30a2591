/*
 * Keeps the local Carburant table as a copy of the server's fuel list: select reads every row, and
 * syncFromServer replaces the table with the rows of a JSON array.
 */
package com.norlano.totalcarcare.dao;

import android.content.Context;
import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.norlano.totalcarcare.entities.Carburant;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarburantDao {
    Context context;
    boolean yes=false;

    public CarburantDao(Context context) {
        this.context = context;
    }

    public List<Carburant> select() {
        return new Select().from(Carburant.class).execute();
    }

    public void syncFromServer(JSONArray jsoon) {
        // Empties the table before parsing, so a failure inside the loop leaves only the rows
        // saved before it; the earlier contents are not restored.
        new Delete().from(Carburant.class).execute();
        try {
            for (int i = 0; i < jsoon.length(); i++) {
                Carburant carburant = new Carburant();
                JSONObject json_data = jsoon.getJSONObject(i);
                int id = json_data.getInt("id");
                String carburant_type = json_data.getString("carburant_type");
                // The unit price is read and stored as text, not converted to a number.
                String carburant_prix_unitaire = json_data.getString("carburant_prix_unitaire");
                carburant.setId_server(id);
                carburant.setPrix(carburant_prix_unitaire);
                carburant.setType(carburant_type);
                carburant.save();
            }

        } catch (Exception e) {
            Log.e("error_getCars: ", Log.getStackTraceString(e));
        }
    }


}
