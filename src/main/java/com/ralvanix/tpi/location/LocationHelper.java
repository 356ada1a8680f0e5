/*
 * Reports the device's last known location coarsened to one decimal place, as latitude, longitude
 * and a general postal code looked up from the rounded coordinates. Each getter queries the
 * LocationManager again through lastLocation, so no fix is cached and successive calls can see
 * different locations.
 */
package com.ralvanix.tpi.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lornetra.talriLia.common.util.LocationUtil;

/**
 * The device's last known location for analytics events, coarsened the way the app logs
 * locations: coordinates rounded to the nearest tenth and a general postal code. Each value is ""
 * while no location is known (or the app may not read it).
 */
public class LocationHelper {
    private final LocationManager locationManager;

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Picks the newest fix by getTime across enabled providers (getProviders(true)); a network fix
     * stamped 2000 beats a GPS fix stamped 1000, and providers with no fix are skipped.
     */
    private Location lastLocation() {
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private static float roundToTenth(double value) {
        // Scales by ten, rounds to a whole number, scales back: 12.34 becomes 123.4, rounds to
        // 123, giving 12.3F; negatives round toward positive infinity at .5, as Math.round does.
        return Math.round(value * 10) / 10.0F;
    }

    public String getPostalCode(Context context) {
        Location location = lastLocation();
        // The postal lookup gets the rounded coordinates, not the raw ones, so it matches the
        // latitude and longitude logged with it.
        return location == null ? "" : LocationUtil.getGeneralPostalCode(context,
                roundToTenth(location.getLatitude()), roundToTenth(location.getLongitude()));
    }

    public String getLatitude() {
        Location location = lastLocation();
        return location == null ? "" : Float.toString(roundToTenth(location.getLatitude()));
    }

    public String getLongitude() {
        Location location = lastLocation();
        return location == null ? "" : Float.toString(roundToTenth(location.getLongitude()));
    }
}
