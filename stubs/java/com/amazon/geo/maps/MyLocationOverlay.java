// Stand-in for Amazon Maps API v2 (com.amazon.geo.maps, a vendor jar), which no registry serves; same API as the Google Maps add-on.
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/** Follows the device's location while enabled and draws it as a blue dot. */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final MapView mapView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location fix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
        paint.setColor(0xFF2A6FDB);
    }

    /** Starts following the location; false when no location provider may be used. */
    public synchronized boolean enableMyLocation() {
        boolean any = false;
        try {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (fix == null || last.getTime() > fix.getTime())) {
                    fix = last;
                }
                any = true;
            }
        } catch (SecurityException e) {
            return false;
        }
        return any;
    }

    public synchronized void disableMyLocation() {
        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            // nothing was requested
        }
    }

    public synchronized GeoPoint getMyLocation() {
        return fix == null ? null : new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint here = getMyLocation();
        if (!shadow && here != null) {
            Point p = mapView.getProjection().toPixels(here, null);
            // This stub draws only a dot with a fixed 8 dp radius, while the add-on also draws a
            // circle around the fix to show its accuracy.
            canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        fix = location;
        mapView.postInvalidate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
