// Stand-in for Amazon Maps API v2 (com.amazon.geo.maps, a vendor jar), which no registry serves; same API as the Google Maps add-on.
package com.amazon.geo.maps;

import android.graphics.drawable.Drawable;

/** A marked point of an ItemizedOverlay, with a title and a snippet. */
public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** The item's own marker; its bounds place it relative to the item's point. */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    public Drawable getMarker(int stateBitset) {
        // The state bitset is ignored here, and the marker comes back exactly as set; the add-on
        // first applies the ITEM_STATE flags to the drawable's state.
        return mMarker;
    }
}
