/*
 * Reports the result of confirming a reschedule. Any decoded reply counts as success and returns
 * the original appointment to onAppointmentConfirmSuccess. Failures become a
 * ConfirmAppointmentException carrying either the helper's readable error text or a fixed
 * reschedule retry message.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.appointment.exception.ConfirmAppointmentException;
import com.lornetra.talriLia.common.util.RemoteUtil;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

class ConfirmRescheduleJsonListener implements RemoteUtil.JsonListener {

	final AppointmentSettingHelper.AppointmentListener listener;
	final Appointment appointment;
	final AppointmentSettingHelper helper;

	ConfirmRescheduleJsonListener(
			AppointmentSettingHelper helper,
			AppointmentSettingHelper.AppointmentListener listener, 
			Appointment appointment) {
		this.helper = helper;
		this.listener = listener;
		this.appointment = appointment;
	}

	@Override
	public void onRemoteException(Exception e) {
		// The fixed message is used only when jsonErrorsToString throws JSONException. Non-HTTP
		// exceptions are wrapped directly.
		if(e instanceof HttpException) {
			try {
				listener.onAppointmentEventException(new ConfirmAppointmentException(helper.jsonErrorsToString(e)));
			} catch (JSONException je) {
				listener.onAppointmentEventException(new ConfirmAppointmentException("Your appointment could not be rescheduled at this time.\nPlease try again later."));	
			}			
		}
		else {
			listener.onAppointmentEventException(new ConfirmAppointmentException(e));
		}
	}

	@Override
	public void onDecodeJson(String url,
			JSONObject json, 
			int statusCode,
			String rawJSON) {
		// The reply is not parsed, so the appointment that was sent is reported unchanged.
		listener.onAppointmentConfirmSuccess(appointment);
	}
}
