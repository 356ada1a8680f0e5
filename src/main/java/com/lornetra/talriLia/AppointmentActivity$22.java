/*
 * A dialog click listener whose click takes no action of its own in the activity.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;

class AppointmentActivity$22 implements DialogInterface.OnClickListener {
	final AppointmentActivity this$0;
	
	AppointmentActivity$22(AppointmentActivity activity) {
		this$0 = activity;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
	}
}
