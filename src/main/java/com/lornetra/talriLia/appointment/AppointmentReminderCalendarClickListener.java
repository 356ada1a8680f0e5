/*
 * Handles a pick from a calendar list dialog. The clicked item index positions the cursor, column
 * 0 of that row is read as the calendar id, and the cursor is closed. The reminder-time choice is
 * then shown for that calendar.
 */
package com.lornetra.talriLia.appointment;

import android.content.DialogInterface;
import android.database.Cursor;

class AppointmentReminderCalendarClickListener implements DialogInterface.OnClickListener {
	final AppointmentSettingHelper helper;
	final Cursor cursor;
	final Appointment appointment;
	final String source;
	
	AppointmentReminderCalendarClickListener(
			AppointmentSettingHelper helper,
			Cursor cursor,
			Appointment appointment,
			String source)
	{
		this.helper = helper;
		this.cursor = cursor;
		this.appointment = appointment;
		this.source = source;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The item index is used directly as the cursor row, so dialog items must be in cursor row
		// order.
		cursor.moveToPosition(which);
		long id = cursor.getLong(0);
		cursor.close();
		
		helper.showReminderSelector(appointment, id, source);
		
	}
}
