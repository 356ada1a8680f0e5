/*
 * First step of a two-request booking confirmation. When the first reply arrives, its content is
 * ignored and a second POST goes to the confirm URL with the zip code as a query parameter. That
 * POST carries a fresh Appointment holding only the id. ConfirmAppointmentPostListener handles the
 * second reply and reuses this object's listener, helper and appointment.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.appointment.exception.ConfirmAppointmentException;
import com.lornetra.talriLia.common.util.RemoteUtil;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

class ConfirmAppointmentJsonListener implements RemoteUtil.JsonListener {

	final AppointmentSettingHelper.AppointmentListener listener;
	final Appointment appointment;
	final AppointmentSettingHelper helper;
	final String zipCode;

	ConfirmAppointmentJsonListener(
			AppointmentSettingHelper helper,
			AppointmentSettingHelper.AppointmentListener listener,
			Appointment appointment,
			String zipCode)
	{
		this.helper = helper;
		this.listener = listener;
		this.appointment = appointment;
		this.zipCode = zipCode;
	}

	@Override
	public void onRemoteException(Exception e) {
		// For HTTP errors, the fixed booking message is used only when jsonErrorsToString throws
		// JSONException. Non-HTTP exceptions are wrapped directly.
		if(e instanceof HttpException) {
			try {
				listener.onAppointmentEventException(new ConfirmAppointmentException(helper.jsonErrorsToString(e)));
			} catch (JSONException je) {
				listener.onAppointmentEventException(new ConfirmAppointmentException("Your appointment could not be booked at this time.\nPlease try again later."));	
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
		// Only mId is copied, so the confirm request carries the id while every other field keeps
		// Appointment's defaults.
		Appointment request = new Appointment();
		request.mId = appointment.mId;

		// With zip "12345" the URL becomes CONFIRM_APPOINTMENT_URL followed by "?zip=12345". The
		// zip text is inserted exactly as given.
		String url2 = String.format("%s?zip=%s", AppointmentSettingHelper.CONFIRM_APPOINTMENT_URL, zipCode);
		RemoteUtil.post(url2, request, helper.mClient, helper.mHttpContext, 
				new ConfirmAppointmentPostListener(this));
	}

}
