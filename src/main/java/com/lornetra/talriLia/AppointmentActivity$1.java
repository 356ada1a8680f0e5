/*
 * A string list that starts out holding "THR" and then "THPG", in that order, and keeps a
 * reference to its activity.
 */
package com.lornetra.talriLia;

import java.util.ArrayList;

class AppointmentActivity$1 extends ArrayList<String> {
	final AppointmentActivity this$0;
	
	AppointmentActivity$1(AppointmentActivity appointmentactivity) {
		super();
		this$0 = appointmentactivity;
		add("THR");
		add("THPG");
	}
}
