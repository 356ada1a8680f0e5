/*
 * Clients bind, call initLocationTracking on the binder, then read getLocation. The service
 * registers itself as listener for every enabled provider. Both last-known fixes and later updates
 * pass through updateBestLocation, which alone decides what mBestLocation holds. Updates are
 * removed in onDestroy.
 */
package com.lornetra.talriLia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound service that follows the device's location from the network and GPS providers and hands
 * the best fix to the screens bound to it.
 */
public class LocationService extends Service implements LocationListener {
    private static final String TAG = LocationService.class.getSimpleName();
    /**
     * Used both as the update interval for requestLocationUpdates and as the one-minute window in
     * which two fixes count as taken at about the same time.
     */
    private static final long MIN_TIME_MS = 60000L;
    /**
     * Minimum movement, in metres, before a provider reports again.
     */
    private static final float MIN_DISTANCE_M = 100f;

    public class LocationBinder extends Binder {
        /** Starts location updates (once) and takes the providers' last known fixes as a start. */
        public void initLocationTracking() {
            // mTracking is set only after some provider registers without a SecurityException, so
            // if every provider is refused, a later call tries again.
            if (mTracking) {
                return;
            }
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers; one enabled later is not picked up
            // by this loop.
            for (String provider : manager.getProviders(true)) {
                try {
                    // A provider with no cached fix gives null, which updateBestLocation ignores.
                    updateBestLocation(manager.getLastKnownLocation(provider));
                    manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, LocationService.this);
                    mTracking = true;
                } catch (SecurityException e) {
                    Log.w(TAG, "No permission for location provider " + provider);
                }
            }
        }

        public Location getLocation() {
            return mBestLocation;
        }
    }

    private final IBinder mBinder = new LocationBinder();
    /**
     * Null until the first fix arrives, so getLocation may return null.
     */
    private Location mBestLocation;
    private boolean mTracking;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        mTracking = false;
        super.onDestroy();
    }

    /** Keeps the newer fix, or the more accurate one when both are of about the same time. */
    synchronized void updateBestLocation(Location location) {
        if (location == null) {
            return;
        }
        // Smaller getAccuracy means more accurate. Example: the best fix is at t=0 with 50 m. A
        // fix at t=90 s replaces it whatever its accuracy, since 90000 > 60000. A fix at t=30 s
        // replaces it only at 50 m or better. A fix more than a minute older is never taken.
        if (mBestLocation == null
                || location.getTime() - mBestLocation.getTime() > MIN_TIME_MS
                || (Math.abs(location.getTime() - mBestLocation.getTime()) <= MIN_TIME_MS
                        && location.getAccuracy() <= mBestLocation.getAccuracy())) {
            mBestLocation = location;
        }
    }

    public void onLocationChanged(Location location) {
        updateBestLocation(location);
    }

    /**
     * Provider state changes are ignored; only new fixes matter here.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
