// Stand-in for Amazon Maps API v2 (com.amazon.geo.maps, a vendor jar), which no registry serves; same API as the Google Maps add-on.
package com.amazon.geo.maps;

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
        // Moves the centre at once and redraws, where the Maps add-on animates the pan.
        mapView.setCenter(point);
    }

    /** Zooms in as far as the map still shows the given span around its centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
