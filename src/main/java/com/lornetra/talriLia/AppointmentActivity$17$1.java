/*
 * Runs once the "account_created" custom log finishes after a registration. It logs the same event
 * directly through Appboy and uploads a registration event for tracking. It then reads the new
 * session's user, cookie store and CSRF token and logs the activity in with them.
 */
package com.lornetra.talriLia;

import com.appboy.Appboy;
import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.talrilia.network.NetworkSession;
import com.talrilia.auth.AuthCore;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.json.JSONException;

class AppointmentActivity$17$1 implements
		AppBoyCustomLogWrapper.AppBoyWrapperListener {
	final AppointmentActivity$17 this$1;
	
	AppointmentActivity$17$1(AppointmentActivity$17 appointmentactivity17) {
		this$1 = appointmentactivity17;
	}

	@Override
	public void onCustomLogWithOptionalTestingSupportCompleted() {
		Appboy dumderzz = Appboy.getInstance(this$1.this$0);
		dumderzz.logCustomEvent("account_created");
        EllenoTrackingManager.uploadRegistration(this$1.this$0,
                EllenoTrackingManager.RegistrationEvent.EVENT1);
		Map csrf_token_header = new HashMap<String, String>();
		TalriliaUser talriliaUser = null;
		CookieStore cookieStore = null;
		// A JSON or parse failure is only printed. If reading the user throws, the cookie store
		// and token are never read, so login still goes ahead with a null user, a null cookie
		// store and an empty header map.
		try {
			talriliaUser = TalriliaUser.fromTalriliaUserSession(AuthCore.getInstance().getSession());
			cookieStore = NetworkSession.getInstance().getCookieStore();
			csrf_token_header.put("X-CSRF-Token", AuthCore.getInstance().getToken());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The dismiss listener reads this flag and steps the flipper back only while it is false.
		this$1.this$0.mLoginSuccess = true;

		//
		// Login
		//
		this$1.this$0.onAccountLogin(talriliaUser, csrf_token_header, cookieStore);
	}
}
