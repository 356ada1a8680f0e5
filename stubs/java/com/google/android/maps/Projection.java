// Stand-in for the Google Maps add-on (com.google.android.maps, the SDK add-on maps.jar), which no registry serves.
package com.google.android.maps;

import android.graphics.Point;

/** Converts between map points and the MapView's pixels (Mercator, 256-pixel tiles). */
public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    static double worldX(int longitudeE6, int zoom) {
        return (longitudeE6 / 1E6 + 180) / 360 * (256L << zoom);
    }

    static double worldY(int latitudeE6, int zoom) {
        double lat = Math.toRadians(latitudeE6 / 1E6);
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (256L << zoom);
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint center = mapView.getMapCenter();
        int zoom = mapView.getZoomLevel();
        out.x = (int) Math.round(worldX(in.getLongitudeE6(), zoom) - worldX(center.getLongitudeE6(), zoom) + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(worldY(in.getLatitudeE6(), zoom) - worldY(center.getLatitudeE6(), zoom) + mapView.getHeight() / 2.0);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        GeoPoint center = mapView.getMapCenter();
        int zoom = mapView.getZoomLevel();
        double size = 256L << zoom;
        double wx = worldX(center.getLongitudeE6(), zoom) + x - mapView.getWidth() / 2.0;
        double wy = worldY(center.getLatitudeE6(), zoom) + y - mapView.getHeight() / 2.0;
        double lon = wx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }
}
