// Stand-in for the Google Maps add-on (com.google.android.maps, the SDK add-on maps.jar), which no registry serves.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map that may answer taps. */
public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
