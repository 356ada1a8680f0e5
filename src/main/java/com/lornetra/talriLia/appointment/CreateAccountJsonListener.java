/*
 * Handles the account-creation reply. The whole JSON becomes a TalriliaUser, reported via
 * onAccountCreated. The nested "talrilia_user" object is then parsed as a FamilyMember and
 * reported via onFamilyMemberCreated. Failures become a CreateAccountException.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.appointment.exception.CreateAccountException;
import com.lornetra.talriLia.common.util.RemoteUtil;

import java.text.ParseException;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

class CreateAccountJsonListener implements RemoteUtil.JsonListener {
	final AppointmentSettingHelper.AppointmentListener listener;
	final AppointmentSettingHelper helper;

	CreateAccountJsonListener(AppointmentSettingHelper helper, final AppointmentSettingHelper.AppointmentListener listener) {
		this.helper = helper;
		this.listener = listener;
	}

	@Override
	public void onRemoteException(Exception e) {
		// If the readable HTTP error text can't be built, control falls through to wrapping the
		// raw exception.
		if(e instanceof HttpException) {
			try {
				listener.onAppointmentEventException(new CreateAccountException(helper.jsonErrorsToString(e)));
				return;
			} catch (JSONException je) {
					
			}			
		}
		listener.onAppointmentEventException(new CreateAccountException(e));
	}

	@Override
	public void onDecodeJson(String url,
			JSONObject json, 
			int statusCode,
			String rawJSON) {
		try {
			TalriliaUser u = TalriliaUser.fromJson(json);
			// onAccountCreated runs before the nested object is read. If "talrilia_user" is
			// missing, the account has already been reported when the JSONException path reports
			// an error too.
			listener.onAccountCreated(u, null, null);
			JSONObject jsonChildObject = json.getJSONObject("talrilia_user");
			//pass in created member
			FamilyMember member = FamilyMember.fromJson(jsonChildObject);
			listener.onFamilyMemberCreated(member);
		}
		catch (JSONException e) {
			onRemoteException(e);
		}
		catch (ParseException e) {
			onRemoteException(e);
		}		
	}
}
