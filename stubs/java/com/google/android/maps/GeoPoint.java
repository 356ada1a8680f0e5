// Stand-in for the Google Maps add-on (com.google.android.maps, the SDK add-on maps.jar), which no registry serves.
package com.google.android.maps;

/** A point on the earth in microdegrees. */
public class GeoPoint {
    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = Math.max(-80000000, Math.min(80000000, latitudeE6));
        this.longitudeE6 = ((longitudeE6 + 180000000) % 360000000 + 360000000) % 360000000 - 180000000;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeoPoint && ((GeoPoint) o).latitudeE6 == latitudeE6 && ((GeoPoint) o).longitudeE6 == longitudeE6;
    }

    @Override
    public int hashCode() {
        return 31 * latitudeE6 + longitudeE6;
    }

    @Override
    public String toString() {
        return latitudeE6 + "," + longitudeE6;
    }
}
