package com.norlano.totalcarcare.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position: the most recent fix among the enabled location providers.
 * The constructor throws an IllegalStateException when no provider knows a position, and a
 * SecurityException when the location permission is refused.
 */
public class UserLocation {

    Location location;

    public UserLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        if (location == null) {
            throw new IllegalStateException("Position inconnue");
        }
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
