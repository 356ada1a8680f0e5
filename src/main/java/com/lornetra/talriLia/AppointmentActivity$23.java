/*
 * A dialog click listener that responds to a click by showing the appointment cancellation
 * information dialog.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;

class AppointmentActivity$23 implements DialogInterface.OnClickListener {
	final AppointmentActivity this$0;
	
	AppointmentActivity$23(AppointmentActivity activity) {
		this$0 = activity;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		this$0.showAppointmentCancellationInfoDialog();
	}
}
