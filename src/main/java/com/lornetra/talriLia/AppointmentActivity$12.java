/*
 * Makes a menu item open the activity's search and consumes the click by returning true.
 */
package com.lornetra.talriLia;

import android.view.MenuItem;

class AppointmentActivity$12 implements MenuItem.OnMenuItemClickListener {
	final AppointmentActivity this$0;
	
	AppointmentActivity$12(AppointmentActivity activity) {
		this$0 = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuitem) {
		this$0.onSearchRequested();
		return true;
	}
}
