/*
 * JSON reply listener that ignores both outcomes. Remote exceptions, HTTP or not, and decoded
 * replies all return without any effect, so a request sent with it has its result dropped.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.common.util.RemoteUtil;

import org.apache.http.HttpException;
import org.json.JSONObject;

class NoOpJsonListener implements RemoteUtil.JsonListener {

	final AppointmentSettingHelper helper;

	NoOpJsonListener(AppointmentSettingHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onRemoteException(Exception e) {
		if(e instanceof HttpException) {
			
		}
	}

	@Override
	public void onDecodeJson(String url,
			JSONObject json, 
			int statusCode,
			String rawJSON) {

	}
}
