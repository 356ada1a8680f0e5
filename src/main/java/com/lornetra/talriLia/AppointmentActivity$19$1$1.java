/*
 * Handles the Set button of the free-text reason dialog: it copies the typed text onto the reason
 * button and closes that dialog.
 */
package com.lornetra.talriLia;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

class AppointmentActivity$19$1$1 implements View.OnClickListener {
	final AppointmentActivity$19$1 this$2;
	final Dialog val$other_dialog;
	
	AppointmentActivity$19$1$1(AppointmentActivity$19$1 listener, Dialog other_dialog) {
		this$2 = listener;
		val$other_dialog = other_dialog;
	}

	@Override
	public void onClick(View view) {
		CharSequence reason = ((TextView) val$other_dialog.findViewById(R.id.reason_field)).getText();
		this$2.this$1.val$reason_button.setText(reason);
		val$other_dialog.dismiss();
	}
}
