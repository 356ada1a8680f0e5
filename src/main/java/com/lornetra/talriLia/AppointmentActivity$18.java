/*
 * When the dialog it listens to is dismissed while mLoginSuccess is still false, the flipper
 * returns to its previous view.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;

class AppointmentActivity$18 implements DialogInterface.OnDismissListener {
	final AppointmentActivity this$0;
	
	AppointmentActivity$18(AppointmentActivity activity) {
		this$0 = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialoginterface) {
		if (!this$0.mLoginSuccess)
			this$0.mFlipper.showPrevious();
	}
}
