/*
 * Applies a date picked for the schedule. A date before now is replaced by today, the result is
 * stored in the activity's current date and reported to analytics, and the schedule reloads behind
 * a loading dialog.
 */
package com.lornetra.talriLia;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.ralvanix.tpi.analytics.AnalyticsService;

import java.util.Date;

class AppointmentActivity$24 implements DatePickerDialog.OnDateSetListener {
	final AppointmentActivity this$0;
	
	AppointmentActivity$24(AppointmentActivity activity) {
		this$0 = activity;
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int date) {
		Date newDate = new Date();
		// Date counts years from 1900 and months from 0, which matches the picker's 0-based month.
		Date pickedDate = new Date(year - 1900, month, date);
		// The picked date is compared with the current moment, so picking today (its midnight)
		// also counts as past and resets to the same day.
		if (pickedDate.before(newDate)) {
			year = 1900 + newDate.getYear();
			month = newDate.getMonth();
			date = newDate.getDate();
		}

		// The day is set to 1 first so that changing the month cannot roll over; from Jan 31,
		// setting February directly would land in March.
		this$0.mCurrentDate.setDate(1);
		this$0.mCurrentDate.setYear(year - 1900);
		this$0.mCurrentDate.setMonth(month);
		this$0.mCurrentDate.setDate(date);
		AnalyticsService.trackAppointmentChooseAnotherDate(this$0.getApplicationContext(), this$0.mCurrentDate);

		this$0.showLoadingDialog();
		this$0.loadAppointmentSchedule();
	}
}
