/*
 * Receives the server reply to an appointment request. A 409, 502 or 422 reply is treated as an
 * error list: the raw body is parsed as a JSON array, wrapped under "errors" and reported as a
 * RequestAppointmentException. Any other reply is parsed into a new Appointment that takes the
 * original's book and is reported as success. Parse failures and remote exceptions both end in
 * onAppointmentEventException.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.appointment.exception.RequestAppointmentException;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.db.DBHelper;

import java.text.ParseException;

import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppointmentRequestConflictJsonListener implements RemoteUtil.JsonListener {

	final AppointmentSettingHelper.AppointmentListener listener;
	final Appointment appointment;
	final AppointmentSettingHelper helper;
	final DBHelper dbHelper;

	AppointmentRequestConflictJsonListener(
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
		// For an HTTP failure the helper turns the error into readable text. If that conversion
		// throws JSONException, control falls through to wrapping the raw exception below.
		if(e instanceof HttpException) {
			try {
				listener.onAppointmentEventException(new RequestAppointmentException(helper.jsonErrorsToString(e)));
				return;
			} catch (JSONException je) {
					
			}			
		}
		listener.onAppointmentEventException(new RequestAppointmentException(e));
	}

	@Override
	public void onDecodeJson(String url,
			JSONObject json, 
			int statusCode,
			String rawJSON) {
		if (statusCode == HttpStatus.SC_CONFLICT /*409*/
			||	statusCode == HttpStatus.SC_BAD_GATEWAY /*502*/
			||	statusCode == HttpStatus.SC_UNPROCESSABLE_ENTITY /*422*/
			)
		{
			try {
				// The body must be a bare JSON array; it becomes {"errors": [...]} as the
				// exception message. If it is not an array, the stack trace is printed and control
				// falls through to the success parsing below.
				JSONArray errors = new JSONArray(rawJSON);
				JSONObject errorJson = new JSONObject();
				errorJson.put("errors", errors);
				listener.onAppointmentEventException(new RequestAppointmentException(errorJson.toString()));
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		Appointment a;
		try {
			a = Appointment.fromJson(json.getJSONObject("appointment"), dbHelper);
			// The book is taken from the appointment that was sent, replacing whatever fromJson
			// set on the parsed one.
			AppointmentBook book = appointment.mBook;
			a.mBook = book;
			listener.onAppointmentRequestSuccess(a);
		}
		catch (JSONException e) {
			// JSON and date parse errors go through onRemoteException; neither is an
			// HttpException, so each is wrapped directly.
			onRemoteException(e);
		}
		catch (ParseException e) {
			onRemoteException(e);
		}		
	}
}
