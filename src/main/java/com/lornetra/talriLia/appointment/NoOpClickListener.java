/*
 * Dialog click listener whose onClick does nothing. A click has no effect beyond the dialog's own
 * default handling.
 */
package com.lornetra.talriLia.appointment;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	final AppointmentSettingHelper helper;
	
	NoOpClickListener(AppointmentSettingHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		
	}

}
