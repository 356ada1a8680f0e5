/*
 * The constructor styles the label, builds its rounded background and re-parents the target at
 * once. The target is removed from its parent, wrapped with the badge in a new FrameLayout, and
 * the frame is inserted at the target's old index with its old layout params. Placement is just
 * FrameLayout gravity, and the position and colour setters rebuild the params or background
 * immediately.
 */
package com.lornetra.talriLia.ui.common;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small rounded label (e.g. an unread count) drawn over a corner of a target view. The target
 * is put into a frame together with the badge, at the target's place in its parent.
 */
public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private int mBadgePosition = POSITION_TOP_RIGHT;
    /**
     * Opaque red as ARGB.
     */
    private int mBadgeColor = 0xFFFF0000;

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(0xFFFFFFFF);
        setGravity(Gravity.CENTER);
        int padding = dip(5);
        setPadding(padding, 0, padding, 0);
        // GONE, so the badge takes no space until show is called.
        setVisibility(View.GONE);
        applyBackground();
        applyTo(target);
    }

    private void applyTo(View target) {
        // The target must already sit in a ViewGroup parent; otherwise this throws.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // Removal must come first, because a view can have only one parent when added to the
        // frame.
        parent.removeView(target);

        FrameLayout container = new FrameLayout(getContext());
        container.addView(target);
        container.addView(this);
        // Reusing the old index and params puts the frame exactly where the target was.
        parent.addView(container, index, params);
        // Runs after the badge is in the frame and replaces whatever params addView gave it.
        applyPosition();
    }

    public void setBadgePosition(int position) {
        mBadgePosition = position;
        applyPosition();
    }

    public void setBadgeBackgroundColor(int color) {
        mBadgeColor = color;
        applyBackground();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    private void applyPosition() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (mBadgePosition) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                break;
            default:
                // Unknown values fall back to top-right, the same as the default.
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        setLayoutParams(lp);
    }

    private void applyBackground() {
        float r = dip(8);
        // Eight equal radii, one x/y pair per corner, round all four corners by 8 dp. Null inset
        // and inner radii give a solid shape.
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[] {r, r, r, r, r, r, r, r}, null, null));
        drawable.getPaint().setColor(mBadgeColor);
        setBackgroundDrawable(drawable);
    }

    private int dip(int value) {
        // E.g. 5 dp at density 2.0 gives 10 px; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
