/*
 * Reports the outcome of a password reset request. Any decoded reply, whatever its status, means
 * completion. Every remote exception is wrapped as a SubmitPasswordResetRequestException, with no
 * attempt to read error text from an HTTP failure.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.appointment.exception.SubmitPasswordResetRequestException;
import com.lornetra.talriLia.common.util.RemoteUtil;

import org.json.JSONObject;

class PasswordResetJsonListener implements RemoteUtil.JsonListener {

	final AppointmentSettingHelper.AppointmentListener listener;
	final AppointmentSettingHelper helper;

	PasswordResetJsonListener(AppointmentSettingHelper helper,
			AppointmentSettingHelper.AppointmentListener listener) {
		this.helper = helper;
		this.listener = listener;
	}

	@Override
	public void onRemoteException(Exception e) {
		listener.onAppointmentEventException(new SubmitPasswordResetRequestException(e));	
	}

	@Override
	public void onDecodeJson(String url,
			JSONObject json, 
			int statusCode,
			String rawJSON) {
		listener.onPasswordResetRequestCompleted();
	}
}
