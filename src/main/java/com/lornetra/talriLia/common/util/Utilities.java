/*
 * A single static helper that builds and shows an alert with one button. It returns the dialog so
 * callers can dismiss it, or null when the activity is finishing, which callers must check.
 */
package com.lornetra.talriLia.common.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Small dialog helpers for the screens.
 */
public class Utilities {

	/**
	 * Shows a message with the given title and one OK button that closes it. Nothing is shown once
	 * the activity is finishing.
	 */
	public static AlertDialog createConfirmDialog_Ok(Activity activity, String message, int titleRes) {
		if (activity.isFinishing()) {
			return null;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.show();
		return dialog;
	}
}
