/*
 * Turns the index picked in the reminder-time dialog into minutes before the appointment. It then
 * asks the helper to add the appointment to the chosen calendar with that reminder.
 */
package com.lornetra.talriLia.appointment;

import android.content.DialogInterface;

class AppointmentReminderTimeClickListener implements DialogInterface.OnClickListener {

	final Appointment appointment;
	final String source;
	final long calendarId;
	final AppointmentSettingHelper helper;
	
	AppointmentReminderTimeClickListener(
			AppointmentSettingHelper helper,
			Appointment appointment,
			long calendarId,
			String source) 
	{
		this.helper = helper;
		this.appointment = appointment;
		this.calendarId = calendarId;
		this.source = source;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Index 0, and any index above 8, keep 0 minutes. Indexes 1 to 8 map to values from 10
		// minutes up to 4320 minutes (three days). For example, which = 6 gives 1440, a reminder
		// one day ahead.
		int reminderMinutes = 0;
		switch (which) {
			case 1: reminderMinutes = 10; break;
			case 2: reminderMinutes = 15; break;
			case 3: reminderMinutes = 60; break;
			case 4: reminderMinutes = 120; break;
			case 5: reminderMinutes = 240; break;
			case 6: reminderMinutes = 1440; break;
			case 7: reminderMinutes = 2880; break;
			case 8: reminderMinutes = 4320; break;
		}
		
		helper.addAppointmentToCalendar(appointment, calendarId, reminderMinutes, source);
		
	}

}
