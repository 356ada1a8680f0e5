/*
 * Confirms a cancellation by sending the activity's appointment together with whatever text is on
 * the reason button at that moment, whether a list choice, a typed reason or its initial label,
 * and then closes the dialog.
 */
package com.lornetra.talriLia;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

class AppointmentActivity$20 implements View.OnClickListener {
	final AppointmentActivity this$0;
	final Button val$reason_button;
	final Dialog val$dialog;
	
	AppointmentActivity$20(AppointmentActivity activity, Button button, Dialog dialog) {
		this$0 = activity;
		val$reason_button = button;
		val$dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {
		String reason = val$reason_button.getText().toString();
		this$0.cancelAppointmentRequest(this$0.mAppointment, reason);
		val$dialog.dismiss();
	}
}
