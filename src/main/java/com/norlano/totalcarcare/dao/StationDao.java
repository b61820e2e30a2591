/*
 * Stores the station list received from the server in the local ActiveAndroid table and returns
 * every stored station through select. syncFromServer is the only writer shown.
 */
package com.norlano.totalcarcare.dao;

import android.app.Activity;
import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.norlano.totalcarcare.entities.Station;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationDao {
    Activity context = null;
    boolean yes = false;

    public StationDao(Activity context) {
        this.context = context;
    }

    public List<Station> select() {
        List<Station> stations = new Select().from(Station.class).execute();
        return stations;
    }

    /**
     * Each element becomes a Station. Any row with the same id_server is deleted before the new
     * one is saved, so re-syncing replaces stations instead of duplicating them, while stations
     * missing from the array stay. A missing key or malformed element throws, is logged, and stops
     * the loop; stations saved before it remain.
     */
    public void syncFromServer(JSONArray jsoon) {
        System.out.println(jsoon.toString());
        try {


            for (int i = 0; i < jsoon.length(); i++) {
                final Station station = new Station();
                final JSONObject json_data = jsoon.getJSONObject(i);
                int id = json_data.getInt("id");
                double lat = json_data.getDouble("station_latitude");
                double lng = json_data.getDouble("station_longitude");
                String station_name = json_data.getString("station_name");
                String station_phone = json_data.getString("station_phone");
                String station_adresse = json_data.getString("station_adresse");
                String station_email = json_data.getString("station_email");

                station.setId_server(id);
                station.setLatitude(lat);
                station.setLongitude(lng);
                station.setName(station_name);
                station.setStation_phone(station_phone);
                station.setStation_adresse(station_adresse);
                station.setStation_email(station_email);
                new Delete().from(Station.class).where("id_server = ?", id).execute();
                station.save();
            }

        } catch (Exception e) {
            Log.e("error_getCars: ", Log.getStackTraceString(e));
        }
    }
}
