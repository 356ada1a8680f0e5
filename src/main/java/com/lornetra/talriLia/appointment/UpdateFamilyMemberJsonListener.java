/*
 * Handles the reply to updating a family member. Success logs a "patient submitted" event unless
 * rescheduling, parses the reply as a FamilyMember and reports it through onFamilyMemberCreated,
 * the same callback that creation uses. HTTP failures log a "patient rejected" event with the
 * member's id and readable errors, then report an UpdateFamilyMemberException.
 */
package com.lornetra.talriLia.appointment;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.appointment.exception.UpdateFamilyMemberException;
import com.lornetra.talriLia.common.util.RemoteUtil;

import java.text.ParseException;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

class UpdateFamilyMemberJsonListener implements RemoteUtil.JsonListener {

	final AppointmentSettingHelper.AppointmentListener listener;
	final FamilyMember member;
	final AppointmentSettingHelper helper;
	final boolean isReschedule;

	UpdateFamilyMemberJsonListener(
			AppointmentSettingHelper helper,
			FamilyMember member,
			AppointmentSettingHelper.AppointmentListener listener,
			boolean isReschedule) 
	{
		this.helper = helper;
		this.member = member;
		this.listener = listener;
		this.isReschedule = isReschedule;
	}

	@Override
	public void onRemoteException(Exception e) {
		if(e instanceof HttpException) {
			try {
				// If jsonErrorsToString throws here, neither the event nor the readable error is
				// sent; control drops to wrapping the raw exception.
				AnalyticsService.trackAppointmentPatientRejected(helper.mContext, String.valueOf(member.mId), helper.jsonErrorsToString(e));
				listener.onAppointmentEventException(new UpdateFamilyMemberException(helper.jsonErrorsToString(e)));
				return;
			} catch (JSONException je) {

			}
		}
		listener.onAppointmentEventException(new UpdateFamilyMemberException(e));
	}

	@Override
	public void onDecodeJson(String url,
			JSONObject json, 
			int statusCode,
			String rawJSON) {
		try {
			// The event is logged before parsing, using the id of the member that was sent. It is
			// recorded even if parsing then fails and the error path runs.
			if (!isReschedule) AnalyticsService.trackAppointmentPatientSubmitted(helper.mContext, String.valueOf(member.mId));
			FamilyMember u = FamilyMember.fromJson(json);
			listener.onFamilyMemberCreated(u);
		}
		catch (JSONException e) {
			// JSONException and ParseException go through onRemoteException. Neither is an
			// HttpException, so both are wrapped directly as an UpdateFamilyMemberException.
			onRemoteException(e);
		}
		catch (ParseException e) {
			onRemoteException(e);
		}		
	}
}
