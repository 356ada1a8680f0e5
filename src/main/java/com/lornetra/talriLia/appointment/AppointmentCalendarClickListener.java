/*
 * Dialog click handler that starts the reminder flow for an appointment. It logs an analytics
 * event first. If the calendar cursor holds exactly one row, it reads that calendar's id and goes
 * straight to the reminder choice. Otherwise it hands the cursor on so the user can pick a
 * calendar.
 */
package com.lornetra.talriLia.appointment;

import android.content.DialogInterface;
import android.database.Cursor;

import com.ralvanix.tpi.analytics.AnalyticsService;

class AppointmentCalendarClickListener implements DialogInterface.OnClickListener {

	final Cursor calendarCursor;
	final Appointment appointment;
	final AppointmentSettingHelper helper;
	final String source;
	
	AppointmentCalendarClickListener(
			AppointmentSettingHelper helper,
			Appointment appointment,
			Cursor calendarCursor,
			String source)
	{
		this.helper = helper;
		this.appointment = appointment;
		this.calendarCursor = calendarCursor;
		this.source = source;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    AnalyticsService.showAppointmentAddReminderScreen(helper.mContext, String.valueOf(appointment.mId));
		// With a single calendar there is nothing to choose, so the cursor is closed here. With
		// zero or several rows it stays open and is passed to showCalendarSelector.
		if (calendarCursor.getCount() == 1) {
			calendarCursor.moveToFirst();
			// Column 0 of the row is read as the calendar id given to showReminderSelector.
			long id = calendarCursor.getLong(0);
			calendarCursor.close();
			helper.showReminderSelector(appointment, id, source);
		} else {
		    helper.showCalendarSelector(calendarCursor, appointment, source);
		}
	}
}
