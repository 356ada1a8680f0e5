// Stand-in for the Google Maps add-on (com.google.android.maps, the SDK add-on maps.jar), which no registry serves.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles (no map server can be reached here): a plain ground on which the overlays
 * draw their markers. A drag moves the map; a tap goes to the overlays, top-most first, until one
 * answers it. Child views placed with MapView.LayoutParams stay on their map point.
 */
public class MapView extends ViewGroup {
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int LEFT = 3;
        public static final int RIGHT = 5;
        public static final int TOP = 48;
        public static final int BOTTOM = 80;
        public static final int CENTER_HORIZONTAL = 1;
        public static final int CENTER_VERTICAL = 16;
        public static final int CENTER = 17;
        public static final int TOP_LEFT = 51;
        public static final int BOTTOM_CENTER = 81;

        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private final int touchSlop;
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = MIN_ZOOM;
    private int pendingLatSpanE6 = -1;
    private int pendingLonSpanE6 = -1;
    private boolean builtInZoomControls;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /**
     * This is always 21 here, while the add-on reports the deepest zoom that its map data offers
     * at the current centre.
     */
    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /**
     * This only stores the flag, and no zoom controls are ever shown, while the add-on shows its
     * zoom buttons when this is on.
     */
    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    int setZoom(int zoomLevel) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        mapChanged();
        return zoom;
    }

    void setCenter(GeoPoint point) {
        center = point;
        mapChanged();
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingLatSpanE6 = latSpanE6;
            pendingLonSpanE6 = lonSpanE6;
            return;
        }
        int z = MAX_ZOOM;
        while (z > MIN_ZOOM && !spanFits(latSpanE6, lonSpanE6, z)) {
            z--;
        }
        setZoom(z);
    }

    private boolean spanFits(int latSpanE6, int lonSpanE6, int z) {
        int lat = center.getLatitudeE6();
        double height = Math.abs(Projection.worldY(lat - latSpanE6 / 2, z) - Projection.worldY(lat + latSpanE6 / 2, z));
        double width = Projection.worldX(lonSpanE6, z) - Projection.worldX(0, z);
        return height <= getHeight() && width <= getWidth();
    }

    private void mapChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingLatSpanE6 >= 0 && w > 0 && h > 0) {
            int lat = pendingLatSpanE6;
            int lon = pendingLonSpanE6;
            pendingLatSpanE6 = -1;
            zoomToSpan(lat, lon);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                projection.toPixels(lp.point != null ? lp.point : center, p);
                x = p.x + lp.x;
                y = p.y + lp.y;
                int horizontal = lp.alignment & 7;
                int vertical = lp.alignment & 112;
                if (horizontal == LayoutParams.CENTER_HORIZONTAL) {
                    x -= w / 2;
                } else if (horizontal == LayoutParams.RIGHT) {
                    x -= w;
                }
                if (vertical == LayoutParams.CENTER_VERTICAL) {
                    y -= h / 2;
                } else if (vertical == LayoutParams.BOTTOM) {
                    y -= h;
                }
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8E4D8);
        List<Overlay> current = new ArrayList<Overlay>(overlays);
        for (Overlay overlay : current) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : current) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    setCenter(projection.fromPixels((int) (getWidth() / 2 - (event.getX() - lastX)),
                            (int) (getHeight() / 2 - (event.getY() - lastY))));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
                    List<Overlay> current = new ArrayList<Overlay>(overlays);
                    for (int i = current.size() - 1; i >= 0; i--) {
                        if (current.get(i).onTap(tapped, this)) {
                            break;
                        }
                    }
                    invalidate();
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
