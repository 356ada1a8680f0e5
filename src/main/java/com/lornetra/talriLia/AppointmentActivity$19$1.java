/*
 * Handles choosing a cancellation reason from the list: the chosen item's text is put on the
 * reason button and the list dialog closes.
 */
package com.lornetra.talriLia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

class AppointmentActivity$19$1 implements DialogInterface.OnClickListener {
	final AppointmentActivity$19 this$1;

	AppointmentActivity$19$1(AppointmentActivity$19 appointmentactivity19) {
		this$1 = appointmentactivity19;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		String reason = (String) this$1.val$adapter.getItem(which).toString();
		this$1.val$reason_button.setText(reason);
		dialogInterface.dismiss();
		// Choosing the "other" entry opens a second dialog for a typed reason; the button keeps
		// the "other" text unless Set is pressed there.
		if (reason.equals(this$1.this$0.getString(R.string.other))) {
			final Dialog other_dialog = new Dialog(this$1.this$0);
			other_dialog.setTitle(R.string.appointment_cancel_enter_a_reason);
			other_dialog.setContentView(R.layout.appointment_cancel_other_reason_dialog);
			other_dialog.show();
			// The Set button is looked up only after setContentView has installed the layout that
			// contains it.
			Button setButton = (Button) other_dialog.findViewById(R.id.set_button);
			setButton.setOnClickListener(new AppointmentActivity$19$1$1(this, other_dialog));
		}
	}
}
