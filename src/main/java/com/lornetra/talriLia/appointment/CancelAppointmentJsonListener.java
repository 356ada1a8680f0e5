/*
 * Reports the result of cancelling an appointment. Any decoded reply counts as success and hands
 * back the original appointment with the value 1. Failures become a CancelAppointmentException.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.appointment.exception.CancelAppointmentException;
import com.lornetra.talriLia.common.util.RemoteUtil;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

class CancelAppointmentJsonListener implements RemoteUtil.JsonListener {

	final AppointmentSettingHelper.AppointmentListener listener;
	final Appointment appointment;
	final AppointmentSettingHelper helper;

	CancelAppointmentJsonListener(
			AppointmentSettingHelper helper,
			AppointmentSettingHelper.AppointmentListener listener, 
			Appointment appointment) {
		this.helper = helper;
		this.listener = listener;
		this.appointment = appointment;
	}

	@Override
	public void onRemoteException(Exception e) {
		// The readable HTTP error text is used when it can be built. If jsonErrorsToString throws
		// JSONException, control falls through to wrapping the raw exception.
		if(e instanceof HttpException) {
			try {
				listener.onAppointmentEventException(new CancelAppointmentException(helper.jsonErrorsToString(e)));
				return;
			} catch (JSONException je) {					
			}			
		}
		listener.onAppointmentEventException(new CancelAppointmentException(e));
	}

	@Override
	public void onDecodeJson(String url,
			JSONObject json,
			int statusCode,
			String rawJSON) {
		// Neither the body nor the status code is read, so any reply that reaches onDecodeJson
		// counts as a cancellation.
		listener.onAppointmentUpdateSuccess(appointment, 1);
	}
}
