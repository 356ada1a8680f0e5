/*
 * Draws one drawable centered in the view and toggles between two zoom levels on a touch or
 * through onZoomButtonClicked. A screen class chosen once in init from the screen layout and width
 * sets the base size. zoomControler holds the current half-width term and the parity of counter
 * tracks whether the view is zoomed in. onDraw recomputes the bounds from these on each draw,
 * keeping the drawable's height-to-width ratio.
 */
package com.lornetra.talriLia.view.my;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lornetra.talriLia.R;

public class ImageViewZoom extends View implements View.OnClickListener
{

    private Drawable image;
    private final int SMALL_IMAGE = 0;
    private final int NORMAL_IMAGE = 1;
    private final int LARGE_IMAGE = 2;
    private final int XLARGE_IMAGE = 3;

    /**
     * Step added or removed per toggle; onDraw also adds it to the half-width except for the LARGE
     * class.
     */
    int zoomAmount = 100;
    /**
     * Base half-width term: init raises it to 440 for XLARGE and 320 for LARGE or NORMAL, leaving
     * 220 for SMALL.
     */
    private int zoomControler = 220;
    /**
     * Height over width of the drawable's minimum size; it scales the vertical bounds.
     */
    private double imageRatio;

    private int imageToLoad = 1;
    /**
     * Toggle count: even means unzoomed, odd means zoomed in by zoomAmount.
     */
    int counter = 0;

    public ImageViewZoom(Context context)
    {
        super(context);
        setImage(context.getResources().getDrawable(R.drawable.membercard));
        init(context);
    }

    /**
     * The attribute constructors leave image null, so setImage must be called before the view
     * draws.
     */
    public ImageViewZoom(Context context, AttributeSet attr)
    {
        super(context, attr);
        init(context);
    }

    public ImageViewZoom(Context context, AttributeSet attr, int i)
    {
        super(context, attr, i);
        init(context);
    }

    public void setImage(Drawable loadedImage)
    {
        image = loadedImage;
        // A zero minimum width gives infinity, or NaN when the height is also zero, through double
        // division.
        imageRatio = (double) image.getMinimumHeight() / (double) image.getMinimumWidth();
    }

    private void init(Context context)
    {
        setFocusable(true);
        imageToLoad = whatImageToLoad(context);
        if (imageToLoad >= XLARGE_IMAGE)
            zoomControler += 220;
        else if (imageToLoad == LARGE_IMAGE)
            zoomControler += zoomAmount;
        else if (imageToLoad == NORMAL_IMAGE)
            zoomControler += zoomAmount;
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Zooms only if the base View did not consume the event; returning false stops later
        // events of that gesture, so each touch toggles once.
        if (!super.onTouchEvent(event))
        {
            if (counter % 2 == 1)
                zoomControler -= zoomAmount;
            else
                zoomControler += zoomAmount;

            counter += 1;
            invalidate();
            return false;
        }

        return true;
    }

    public int onZoomButtonClicked()
    {
        if (counter % 2 == 1)
            zoomControler -= zoomAmount;
        else
            zoomControler += zoomAmount;

        counter += 1;
        invalidate();
        // The returned counter is odd after zooming in and even after zooming back out.
        return counter;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int centerOfViewX = this.getHeight() / 2;
        int centerOfViewY = this.getWidth() / 2;

        // Half-width is zoomControler + zoomAmount and half-height is that times imageRatio; e.g.
        // SMALL, unzoomed, in a 720-wide view: 320, so left 40 and right 680, and a ratio of 0.6
        // gives a half-height of 192. centerOfViewX holds half the height and centerOfViewY half
        // the width.
        double imageHeightOffset = centerOfViewX - (zoomControler + zoomAmount) * imageRatio;
        double imageHeightTopOffset = centerOfViewX + (zoomControler + zoomAmount) * imageRatio;

        double imageWidthLeftOffset = centerOfViewY - zoomControler - zoomAmount;
        double imageWidthRightOffset = centerOfViewY + zoomControler + zoomAmount;

        // The LARGE branch narrows the horizontal bounds by zoomAmount on each side and the vertical
        // bounds to match, keeping the ratio.
        if (imageToLoad == LARGE_IMAGE)
        {
            imageHeightOffset = centerOfViewX - zoomControler * imageRatio;
            imageHeightTopOffset = centerOfViewX + zoomControler * imageRatio;
            imageWidthLeftOffset += zoomAmount;
            imageWidthRightOffset -= zoomAmount;
        }

        image.setBounds((int) imageWidthLeftOffset, (int) imageHeightOffset, (int) imageWidthRightOffset, (int) imageHeightTopOffset);

        image.draw(canvas);
    }

    /*
     * Find the screen size of the phone and based on that load the correct sized image.
     */
    public int whatImageToLoad(Context context)
    {
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        int width = w.getDefaultDisplay().getWidth();
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Only the LARGE size class is tested; other classes, xlarge included, fall through to the
        // width test, e.g. a width of 720 gives NORMAL and 480 gives SMALL.
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            if (width > 1000)
                return XLARGE_IMAGE;
            else
                return LARGE_IMAGE;
        }
        else if (width > 480)
            return NORMAL_IMAGE;
        else
            return SMALL_IMAGE;
    }
}
