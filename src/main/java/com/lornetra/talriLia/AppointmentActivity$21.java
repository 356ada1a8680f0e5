/*
 * Cancels the activity's current appointment, passing an empty string as the reason, and then
 * dismisses the dialog it was built with.
 */
package com.lornetra.talriLia;

import android.app.Dialog;
import android.view.View;

class AppointmentActivity$21 implements View.OnClickListener {
	final AppointmentActivity this$0;
	final Dialog val$dialog;
	
	AppointmentActivity$21(AppointmentActivity activity, Dialog dialog) {
		this$0 = activity;
		val$dialog = dialog;
	}

	@Override
	public void onClick(View paramView) {
		String reason = "";
		this$0.cancelAppointmentRequest(this$0.mAppointment, reason);
		val$dialog.dismiss();
	}
}
