package com.norlano.totalcarcare.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.norlano.totalcarcare.dao.StationDao;
import com.norlano.totalcarcare.entities.Station;
import com.norlano.totalcarcare.receiver.RappelReceiver;

/**
 * A proximity alert around each stored station: coming near one sends RappelReceiver the
 * station's name as the notification title.
 */
public class GeofenceUtils {

    // Radius around a station, in metres
    private static final float RADIUS = 500;

    Activity context;

    public GeofenceUtils(Activity context) {
        this.context = context;
    }

    public void createGeofences() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (Station station : new StationDao(context).select()) {
            // an action of their own keeps these apart from the reminders' alarms (same receiver, same request codes)
            Intent intent = new Intent(context, RappelReceiver.class).setAction("station");
            intent.putExtra("title", station.getName());
            intent.putExtra("message", "Vous êtes à proximité de cette station");
            // One request code per station: each sync stores the stations again, and the same
            // PendingIntent replaces the station's earlier alert instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, station.getId_server(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                locationManager.removeProximityAlert(pendingIntent);
                locationManager.addProximityAlert(station.getLatitude(), station.getLongitude(), RADIUS, -1, pendingIntent);
            } catch (SecurityException e) {
                Log.e("GeofenceUtils", "location permission refused", e);
                return;
            } catch (IllegalArgumentException e) {
                // coordinates out of range: skip this station
                Log.e("GeofenceUtils", "station " + station.getName(), e);
            }
        }
    }
}
