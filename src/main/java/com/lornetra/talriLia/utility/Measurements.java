/*
 * Converts between density-independent units and pixels using the screen's densityDpi, with 160
 * dpi as the one-to-one baseline.
 */
package com.lornetra.talriLia.utility;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class Measurements {
	public static double convertDpToPixels(double dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// At 480 dpi the factor is 3, so 10 dp gives 30 px.
		double px = dp * (metrics.densityDpi / 160.0);
		return px;
	}
	
	public static double convertPixelsToDp(double px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		double dp = px / (metrics.densityDpi / 160.0);
		return dp;
	}
}
