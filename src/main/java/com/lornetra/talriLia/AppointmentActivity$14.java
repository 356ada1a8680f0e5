/*
 * Handles picking a family member from a list: the chosen member becomes the appointment's family
 * member, the activity is flagged to confirm the appointment once the member update completes, and
 * the member dialog opens with the update label.
 */
package com.lornetra.talriLia;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.lornetra.talriLia.appointment.FamilyMember;

class AppointmentActivity$14 implements AdapterView.OnItemClickListener {
	final AppointmentActivity this$0;
	final ListAdapter val$familyMemberListAdapter;
	
	AppointmentActivity$14(AppointmentActivity activity, ListAdapter listadapter) {
		this$0 = activity;
		val$familyMemberListAdapter = listadapter;
	}

	@Override
	public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
			int paramInt, long paramLong) {
		this$0.mAppointment.mFamilyMember = (FamilyMember) val$familyMemberListAdapter.getItem(paramInt);
		this$0.confirmAppointmentWhenUpdateComplete = true;
		this$0.showFamilyMemberDialog(R.string.appointment_update_label, R.string.appointment_update_label, 
				this$0.mAppointment.mFamilyMember);
	}
}
