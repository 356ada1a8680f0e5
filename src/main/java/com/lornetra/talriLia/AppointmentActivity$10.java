/*
 * Handles a tap on a time slot in the schedule list by looking up the slot by group and child
 * index, storing it on the activity, and then moving on to the family member step.
 */
package com.lornetra.talriLia;

import android.view.View;
import android.widget.ExpandableListView;

import com.lornetra.talriLia.appointment.AppointmentSlot;

class AppointmentActivity$10 implements ExpandableListView.OnChildClickListener {
	final AppointmentActivity this$0;
	
	AppointmentActivity$10(AppointmentActivity activity) {
		this$0 = activity;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupIndex, int childIndex, long id) {
		AppointmentSlot slot = (AppointmentSlot) this$0.mScheduleListAdapter.getChild(groupIndex, childIndex);
		this$0.setAppointmentSlot(slot);
		this$0.onFamilyMemberClick(null);
		// Returning true marks the click as handled.
		return true;
	}
}
