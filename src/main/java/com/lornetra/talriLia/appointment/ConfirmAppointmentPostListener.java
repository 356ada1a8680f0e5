/*
 * Handles the reply to the second, confirming POST. It reads the listener, helper and appointment
 * through the ConfirmAppointmentJsonListener that sent it. Success reports that original
 * appointment as confirmed. Failures get the same handling as in the outer listener.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.appointment.exception.ConfirmAppointmentException;
import com.lornetra.talriLia.common.util.RemoteUtil;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

	class ConfirmAppointmentPostListener implements RemoteUtil.JsonListener {

		final ConfirmAppointmentJsonListener outer;

		ConfirmAppointmentPostListener(
			ConfirmAppointmentJsonListener outer
			)
		{
			this.outer = outer;
		}

		@Override
		public void onRemoteException(Exception e) {
			if(e instanceof HttpException) {
				try {
					outer.listener.onAppointmentEventException(new ConfirmAppointmentException(outer.helper.jsonErrorsToString(e)));
				} catch (JSONException je) {
					outer.listener.onAppointmentEventException(new ConfirmAppointmentException("Your appointment could not be booked at this time.\nPlease try again later."));	
				}			
			}
			else {
				outer.listener.onAppointmentEventException(new ConfirmAppointmentException(e));
			}
		}

		@Override
		public void onDecodeJson(String url,
				JSONObject json, 
				int statusCode,
				String rawJSON) {
			// Neither the body nor the status is read. The appointment reported is the one held by
			// outer, not one parsed from the reply.
			outer.listener.onAppointmentConfirmSuccess(outer.appointment);
		}
	}
