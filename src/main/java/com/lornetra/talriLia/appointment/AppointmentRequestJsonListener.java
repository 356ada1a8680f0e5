/*
 * Receives the server reply to an appointment request without checking the status code. The
 * "appointment" object is parsed into a new Appointment, given the original appointment's book,
 * and reported as success. Remote failures and parse errors are reported through
 * onAppointmentEventException.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.appointment.exception.ConfirmAppointmentException;
import com.lornetra.talriLia.appointment.exception.RequestAppointmentException;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.db.DBHelper;

import java.text.ParseException;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

class AppointmentRequestJsonListener implements RemoteUtil.JsonListener {

	final AppointmentSettingHelper.AppointmentListener listener;
	final Appointment appointment;
	final AppointmentSettingHelper helper;
	final DBHelper dbHelper;

	AppointmentRequestJsonListener(
			AppointmentSettingHelper helper,
			AppointmentSettingHelper.AppointmentListener listener, 
			DBHelper dbHelper,
			Appointment appointment) {
		this.helper = helper;
		this.listener = listener;
		this.dbHelper = dbHelper;
		this.appointment = appointment;
	}

	@Override
	public void onRemoteException(Exception e) {
		// HTTP errors become a RequestAppointmentException carrying the helper's readable error
		// text. If that text can't be built, a fixed retry message is sent as a
		// ConfirmAppointmentException instead. Any other exception is wrapped as it is.
		if(e instanceof HttpException) {
			try {
				listener.onAppointmentEventException(new RequestAppointmentException(helper.jsonErrorsToString(e)));
			} catch (JSONException je) {
				listener.onAppointmentEventException(new ConfirmAppointmentException("Your appointment could not be request at this time.\nPlease try again later."));	
			}			
		}
		else {
			listener.onAppointmentEventException(new RequestAppointmentException(e));
		}
	}

	@Override
	public void onDecodeJson(String url,
			JSONObject json, 
			int statusCode,
			String rawJSON) {
		Appointment a;
		try {
			// Any status code reaches this point. An error body without an "appointment" key
			// therefore ends in onRemoteException as a JSONException.
			a = Appointment.fromJson(json.getJSONObject("appointment"), dbHelper);
			// The book comes from the appointment that was sent, not from the reply.
			AppointmentBook book = appointment.mBook;
			a.mBook = book;
			listener.onAppointmentRequestSuccess(a);
		}
		catch (JSONException e) {
			onRemoteException(e);
		}
		catch (ParseException e) {
			onRemoteException(e);
		}		
	}
}
