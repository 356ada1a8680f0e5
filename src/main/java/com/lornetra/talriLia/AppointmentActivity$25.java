/*
 * Stores a picked date of birth in the activity's shared mPatientDateOfBirth, creating it when
 * absent. When the new family member dialog is showing, the formatted date is also put on its
 * date-of-birth button.
 */
package com.lornetra.talriLia;

import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Date;

class AppointmentActivity$25 implements DatePickerDialog.OnDateSetListener {
	final AppointmentActivity this$0;
	
	AppointmentActivity$25(AppointmentActivity activity) {
		this$0 = activity;
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int date) {
		if (this$0.mPatientDateOfBirth == null) {
			this$0.mPatientDateOfBirth = new Date();
		}

		// The day is set to 1 before the year and month so that an earlier 31st cannot push a
		// 30-day month on into the next month.
		this$0.mPatientDateOfBirth.setDate(1);
		this$0.mPatientDateOfBirth.setYear(year - 1900);
		this$0.mPatientDateOfBirth.setMonth(month);
		this$0.mPatientDateOfBirth.setDate(date);

		String dateStr = this$0.mDobFormatter.format(this$0.mPatientDateOfBirth);
		if (this$0.mNewFamilyMemberDialog != null && this$0.mNewFamilyMemberDialog.isShowing()) {
			Button button = (Button) this$0.mNewFamilyMemberDialog.findViewById(R.id.patient_dob_button);
			button.setText(dateStr);
		}
	}
}
