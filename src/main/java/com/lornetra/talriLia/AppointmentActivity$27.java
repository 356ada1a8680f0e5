/*
 * Forwards a click on its view to the activity's date-of-birth select handler, passing the clicked
 * view along.
 */
package com.lornetra.talriLia;

import android.view.View;

class AppointmentActivity$27 implements View.OnClickListener {
	final AppointmentActivity this$0;
	
	AppointmentActivity$27(AppointmentActivity activity) {
		this$0 = activity;
	}

	@Override
	public void onClick(View view) {
		this$0.onDobSelectClick(view);
	}
}
