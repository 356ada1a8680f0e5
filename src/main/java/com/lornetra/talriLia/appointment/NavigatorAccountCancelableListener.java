/*
 * Handles a navigator account request that can be cancelled from outside. Two flags decide who
 * reports. cancelCall marks the call cancelled and reports a login error unless a reply has
 * already arrived. Each reply callback does nothing once the call is cancelled and otherwise marks
 * it returned. Decoded replies are routed by status code to the data, still-working or APV
 * callbacks.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.common.util.RemoteUtil;

import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

	class NavigatorAccountCancelableListener implements RemoteUtil.JsonListener {
		
		final NavigatorAccountListener listener;
		final AppointmentSettingHelper helper;
		
		NavigatorAccountCancelableListener(AppointmentSettingHelper helper, NavigatorAccountListener listener) {
			this.helper = helper;
			this.listener = listener;
		}
		
		/**
		 * callCanceled keeps late replies from reaching the listener. callReturned keeps a late
		 * cancel from reporting an error after a reply was handled.
		 */
		private boolean callCanceled; 
		private boolean callReturned;
		
		public void cancelCall() {
			if (!callReturned) {
				callCanceled = true;
				listener.onNavigatorAccountException(helper.mContext.getString(R.string.there_was_an_error_logging_in));
			}
		}
		
		@Override
		public void onRemoteException(Exception e) {
			if(!callCanceled) {
				callReturned = true;
				// Both branches do the same thing. They try the helper's readable error text and
				// fall back to the generic login error string if that throws JSONException.
				if(e instanceof HttpException) {
					try {
						listener.onNavigatorAccountException(helper.jsonErrorsToString(e));
					} catch (JSONException je) {
						listener.onNavigatorAccountException(helper.mContext.getString(R.string.there_was_an_error_logging_in));	
					}			
				}
				else {
					try {
						listener.onNavigatorAccountException(helper.jsonErrorsToString(e));
					} catch (JSONException je) {
						listener.onNavigatorAccountException(helper.mContext.getString(R.string.there_was_an_error_logging_in));	
					}
				}
			}
		}

		@Override
		public void onDecodeJson(String url,
				JSONObject json, 
				int statusCode,
				String rawJSON) {
			if(!callCanceled) {
				callReturned = true;
				// 200 and 202 count as data, and 412 and 422 have their own callbacks. Any other
				// status gets no callback at all, yet callReturned is already set, so a later
				// cancel stays silent.
				if ( statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_ACCEPTED ) { 
						listener.onNavigatorDataReturned(statusCode, rawJSON, json);
				} else {
					if (statusCode == 412) {
						//still working on account
						listener.onNavigatorStillWorking(statusCode, rawJSON, json);
					} else if (statusCode == 422) {
						//APV
						listener.onNavigatorAccountAPVNeeded(json);
					}
				}
			}
		}

	}
