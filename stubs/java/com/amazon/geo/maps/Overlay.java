// Stand-in for Amazon Maps API v2 (com.amazon.geo.maps, a vendor jar), which no registry serves; same API as the Google Maps add-on.
package com.amazon.geo.maps;

import android.graphics.Canvas;

/** Something drawn over the map that may answer taps. */
public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
