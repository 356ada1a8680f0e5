package com.ixtanix.services.device;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LocationCollector {

    /**
     * Registers for updates briefly and then removes them, so the returned value is always a
     * last-known fix. The network fix takes priority over GPS. The result is null when neither
     * provider has a fix.
     */
    private Location getBestLocation(Application application) {
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // Register the listener with the Location Manager to receive location updates
        LocationUpdateListener locationListener = new LocationUpdateListener(this);
        // Check network Location
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }catch(IllegalArgumentException ex){
            //prevent from crashing if there is no provider for network
        }

        // Check gps Location
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }catch(IllegalArgumentException ex) {
            //prevent from crashing if there is no provider for gps
        }
        Location locationGps = null;
        Location locationNetwork= null;
        Location result = null;
        // Check gps last known Location
        try {
            locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }catch(IllegalArgumentException ex) {
            //prevent from crashing if there is no provider for gps
        }
        // Check network last known Location
        try {
            locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }catch(IllegalArgumentException ex) {
            //prevent from crashing if there is no provider for network
        }
        if(locationNetwork == null){
            if (locationGps != null) {
                result = locationGps;
            }
        } else {
            result = locationNetwork;
        }
        // Always unregisters before returning, so the listener does not keep receiving updates. It
        // is never removed if an exception other than IllegalArgumentException escapes above.
        locationManager.removeUpdates(locationListener);
        return result;
    }

    /**
     * Returns an empty list when no location is known. Otherwise it returns one map with the
     * values stored as strings.
     */
    public List getLocationData(Application application) {
        List entries = new ArrayList();
        Location location = getBestLocation(application);
        if (location != null) {
            Map map = new HashMap();
            map.put("latitude", Double.toString(location.getLatitude()));
            map.put("longitude", Double.toString(location.getLongitude()));
            map.put("provider", location.getProvider());
            map.put("accuracy", Double.toString(location.getAccuracy()));
            map.put("altitude", Double.toString(location.getAltitude()));
            map.put("speed", Float.toString(location.getSpeed()));
            entries.add(map);
        }
        return entries;
    }

}
