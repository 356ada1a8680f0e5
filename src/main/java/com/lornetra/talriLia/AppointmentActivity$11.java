/*
 * Reacts to a schedule day being expanded by reporting that day's date to analytics and collapsing
 * every other day group, so only the newly expanded day stays open.
 */
package com.lornetra.talriLia;

import android.widget.ExpandableListView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.appointment.AppointmentSchedule;

class AppointmentActivity$11 implements ExpandableListView.OnGroupExpandListener {
	final AppointmentActivity this$0;
	final ExpandableListView val$slotList;
	
	AppointmentActivity$11(AppointmentActivity activity, ExpandableListView expandablelistview) {
		this$0 = activity;
		val$slotList = expandablelistview;
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		AppointmentSchedule.ScheduleDay day = (AppointmentSchedule.ScheduleDay) this$0.mScheduleListAdapter.getGroup(groupPosition);
		AnalyticsService.trackAppointmentChooseDay(this$0.getApplicationContext(), day.mDate);
		
		// For example, with four days, expanding index 2 collapses 0, 1 and 3, and the expanded
		// group itself is skipped.
		for (int i = 0; i < this$0.mScheduleListAdapter.getGroupCount(); i++) {
			if (i != groupPosition) {
				val$slotList.collapseGroup(i);
			}
		}
	}
}
