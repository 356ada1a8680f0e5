// Stand-in for the Google Maps add-on (com.google.android.maps, the SDK add-on maps.jar), which no registry serves.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** Draws a marker at each item's point; a tap on a marker calls onTap(index). */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Places the marker so that its bottom centre sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int width = balloon.getIntrinsicWidth();
        int height = balloon.getIntrinsicHeight();
        balloon.setBounds(-width / 2, -height, width - width / 2, 0);
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again through createItem; call it after every change to them. */
    protected final void populate() {
        List<Item> fresh = new ArrayList<Item>();
        for (int i = 0; i < size(); i++) {
            fresh.add(createItem(i));
        }
        items = fresh;
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing here, whereas the add-on draws each marker twice, first
        // skewed and darkened as its shadow and then as is.
        if (shadow || canvas == null) {
            return;
        }
        Point p = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            Drawable marker = markerOf(item);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    protected boolean onTap(int index) {
        return false;
    }

    /** Finds the top-most marker under the tapped point and hands its index to onTap(int). */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(p, null);
        Point at = new Point();
        List<Item> current = items;
        for (int i = current.size() - 1; i >= 0; i--) {
            Item item = current.get(i);
            mapView.getProjection().toPixels(item.getPoint(), at);
            if (hitTest(item, markerOf(item), tap.x - at.x, tap.y - at.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
        return marker.getBounds().contains(hitX, hitY);
    }
}
