/*
 * Turns a color string into a filter that tints drawn pixels by scaling each RGB channel.
 */
package com.lornetra.talriLia.utility;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class Colors {
	public static ColorFilter getColorFilter(String color) {
		if (color != null) {
			final int intColor = Color.parseColor(color);
			float rr = Color.red(intColor)/255f;
			float gg = Color.green(intColor)/255f;
			float bb = Color.blue(intColor)/255f;
			// Diagonal matrix: for "#FF8000", red scales by 1, green by 128/255≈0.5, blue by 0,
			// and alpha stays 1.
			float[] dd = new float[] {
					rr, 0, 0, 0, 0,
					0, gg, 0, 0, 0,
					0, 0, bb, 0, 0,
					0, 0, 0, 1, 0
				};
			return new ColorMatrixColorFilter(new ColorMatrix(dd));
		}
		else {
			return new ColorFilter();
		}
	}
}
