// Stand-in for the Google Maps add-on (com.google.android.maps, the SDK add-on maps.jar), which no registry serves.
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    public void animateTo(GeoPoint point) {
        // The map jumps to the point at once, while the add-on pans there in an animation.
        mapView.setCenter(point);
    }

    /** Zooms in as far as the map still shows the given span around its centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
