/*
 * Handles the reply to creating a family member. On success it logs a "patient submitted"
 * analytics event unless this is a reschedule, then parses the reply as a FamilyMember and reports
 * it. On HTTP failure it logs a "patient rejected" event with the readable errors and reports a
 * CreateFamilyMemberException.
 */
package com.lornetra.talriLia.appointment;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.appointment.exception.CreateFamilyMemberException;
import com.lornetra.talriLia.common.util.RemoteUtil;

import java.text.ParseException;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

class CreateFamilyMemberJsonListener implements RemoteUtil.JsonListener {

	final AppointmentSettingHelper.AppointmentListener listener;
	final boolean isReschedule;
	final FamilyMember member;
	final AppointmentSettingHelper helper;
	
	
	CreateFamilyMemberJsonListener(AppointmentSettingHelper helper, final AppointmentSettingHelper.AppointmentListener listener,
			boolean isReschedule, FamilyMember member) {
		this.helper = helper;
		this.listener = listener;
		this.isReschedule = isReschedule;
		this.member = member;
	}

	@Override
	public void onRemoteException(Exception e) {
		if(e instanceof HttpException) {
			try {
				// The rejection event is sent with the string "null" as its id argument.
				// jsonErrorsToString runs twice, once for the event and once for the exception. If
				// it throws, neither is sent and control falls through to wrapping e.
				AnalyticsService.trackAppointmentPatientRejected(helper.mContext, "null", helper.jsonErrorsToString(e));
				listener.onAppointmentEventException(new CreateFamilyMemberException(helper.jsonErrorsToString(e)));
				return;
			} catch (JSONException je) {
					
			}			
		}
		listener.onAppointmentEventException(new CreateFamilyMemberException(e));
	}

	@Override
	public void onDecodeJson(String url,
			JSONObject json, 
			int statusCode,
			String rawJSON) {
		try {
			
			// The event uses the id of the member that was sent and is logged before parsing. It
			// is therefore recorded even if parsing below fails.
			if (!isReschedule) AnalyticsService.trackAppointmentPatientSubmitted(helper.mContext, String.valueOf(member.mId));
			
			// The top-level reply object is parsed directly, unlike account creation, which reads
			// a nested "talrilia_user" object.
			FamilyMember u = FamilyMember.fromJson(json);
			listener.onFamilyMemberCreated(u);
		}
		catch (JSONException e) {
			onRemoteException(e);
		}
		catch (ParseException e) {
			onRemoteException(e);
		}		
	}
}
