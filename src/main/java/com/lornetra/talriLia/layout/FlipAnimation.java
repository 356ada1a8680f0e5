package com.lornetra.talriLia.layout;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view about its vertical centre axis and, at the halfway point, hides fromView and
 * shows toView so the flip appears to reveal the other side.
 */
public class FlipAnimation extends Animation {
    private View fromView;
    private View toView;
    private float centerX;
    private float centerY;
    private Camera camera;
    private boolean forward = true;
 
    /**
     * Creates a 3D flip animation between two views.
     *
     * @param fromView First view in the transition.
     * @param toView   Second view in the transition.
     */
    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Flips in the opposite direction and swaps the two views.
     */
    public void reverse() {
        // Swaps the two views so that the view now showing is hidden at the halfway point, and
        // makes the rotation run with positive angles.
        forward = false;
        View switchView = toView;
        toView = fromView;
        fromView = switchView;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division happens before the float conversion, so an odd width loses half a
        // pixel; a width of 101 gives 50, not 50.5.
        centerX = width / 2;
        centerY = height / 2;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Angle in radians with a slight wobble, converted to degrees
        final double radians = (interpolatedTime - 0.15 * Math.sin(2 * Math.PI * interpolatedTime)) * Math.PI;
        float degrees = (float) (radians * 180.0 / Math.PI);

        // Halfway through, swap the visible views and continue from the other side
        if (interpolatedTime >= 0.5f) {
            // Past the middle, the angle is shifted by -180° so the newly shown view starts
            // edge-on and turns to face the viewer instead of appearing mirrored.
            degrees -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

        if (forward) {
            degrees = -degrees;
        }

        // Shrink towards the middle of the flip
        if (interpolatedTime < 0.5) {
            // This folds the time so the scale is 1 at both ends and 0.5 at the midpoint; t = 0.2
            // scales by 0.8.
            interpolatedTime = 1.0f - interpolatedTime;
        }

        final Matrix matrix = t.getMatrix();

        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preScale(interpolatedTime, interpolatedTime);
        // The pre- and post-translation move the pivot to the view centre so the rotation and
        // scale happen about the middle, not the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
