/*
 * Saves the family member form. It reads the name, sex, phone, zip code and the activity's picked
 * date of birth into either the member being edited or a new one. It then checks that each
 * required value is present and asks the appointment helper to add or update the member, passing
 * the activity. Any missing value shows the single missing-data message, and nothing is sent.
 */
package com.lornetra.talriLia;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.appointment.FamilyMember;

class AppointmentActivity$28 implements View.OnClickListener {
	final AppointmentActivity this$0;
	/**
	 * Null when the form creates a new member; otherwise it is the existing member, which is
	 * changed in place before the update.
	 */
	final FamilyMember member;
	
	AppointmentActivity$28(AppointmentActivity activity, FamilyMember familymember) {
		this$0 = activity;
		member = familymember;
	}
	
	private void showMissingDataDialog() {
		this$0.showSimpleMessageDialog(R.string.missing_family_member_data_title, R.string.missing_family_member_data_message);
	}


	@Override
	public void onClick(View view) {
		Dialog dialog = this$0.mNewFamilyMemberDialog;
		FamilyMember familyMember = member != null? member : new FamilyMember();
		familyMember.mFamily = this$0.mAccount.mFamily;
		familyMember.mFirstName = ((TextView) dialog.findViewById(R.id.patient_first_name_field)).getText().toString();
		familyMember.mLastName = ((TextView) dialog.findViewById(R.id.patient_last_name_field)).getText().toString();
		familyMember.mSex = ((Spinner) dialog.findViewById(R.id.patient_sex_spinner)).getSelectedItem().toString();
		familyMember.mPhone = ((TextView) dialog.findViewById(R.id.patient_phone_field)).getText().toString();
		TextView zipCodeField = (TextView) dialog.findViewById(R.id.patient_zip_field);
		// The zip code counts as required only while its field is visible, but its text is stored
		// on the activity either way.
		boolean zipCodeRequired = zipCodeField.getVisibility() == View.VISIBLE;
		this$0.mZipCode = zipCodeField.getText().toString();
		// The date of birth is the activity's shared value set when a date is picked; if no date
		// has been picked yet, it is null and validation stops.
		familyMember.mDateOfBirth = this$0.mPatientDateOfBirth;
		
		// The checks run in order and stop at the first gap; for example, an empty last name and
		// an empty phone still show the message only once.
		if (familyMember.mFirstName == null || familyMember.mFirstName.length() == 0) {
			showMissingDataDialog();
		} else if (familyMember.mLastName == null || familyMember.mLastName.length() == 0) {
			showMissingDataDialog();
		} else if (familyMember.mSex == null || familyMember.mSex.length() == 0) {
			showMissingDataDialog();
		} else if (familyMember.mPhone == null || familyMember.mPhone.length() == 0) {
			showMissingDataDialog();
		} else if (familyMember.mDateOfBirth == null) {
			showMissingDataDialog();
		} else if (zipCodeRequired && TextUtils.isEmpty(this$0.mZipCode)) {
			showMissingDataDialog();
		} else {
			this$0.showLoadingDialog(R.string.appointment_adding_family_member);
			// A null member means adding; analytics is told the new member's id before the add
			// call is made.
			if (member == null) {
				AnalyticsService.trackAppointmentCreateFamilyMemberSubmit(this$0.mContext, Long.toString(familyMember.mId));
				this$0.mAppointmentHelper.addFamilyMember(familyMember, this$0, false, false);
			} else {
				this$0.mAppointmentHelper.updateFamilyMember(familyMember, this$0, false, false);
			}
		}
	}

}
