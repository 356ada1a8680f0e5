/*
 * Receives the outcomes of the sign-in dialog. A successful login gathers the session's user,
 * cookie store and CSRF token and hands them to the activity. A successful registration first logs
 * an "account_created" event and finishes the login in the nested listener. A password reset steps
 * the flipper back whatever its result, and cancelling returns to the schedule step.
 */
package com.lornetra.talriLia;

import com.lornetra.talriLia.appointment.TalriliaUser;
import com.talrilia.network.NetworkSession;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.AuthDialog;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.json.JSONException;

class AppointmentActivity$17 implements AuthDialog.AuthDialogListener {
	final AppointmentActivity this$0;

	AppointmentActivity$17(AppointmentActivity activity) {
		this$0 = activity;
	}

	@Override
	public void onLoginAttempt(boolean success) {
		// A failed login attempt changes nothing here.
		if (success) {
			Map csrf_token_header = new HashMap<String, String>();
			TalriliaUser talriliaUser = null;
			CookieStore cookieStore = null;
			// If parsing the user throws, the later reads are skipped and login proceeds with a
			// null user, a null cookie store and an empty header map.
			try {
				talriliaUser = TalriliaUser.fromTalriliaUserSession(AuthCore.getInstance().getSession());
				cookieStore = NetworkSession.getInstance().getCookieStore();
				csrf_token_header.put("X-CSRF-Token", AuthCore.getInstance().getToken());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}

			this$0.mLoginSuccess = true;

			// Login
			this$0.onAccountLogin(talriliaUser, csrf_token_header, cookieStore);

		}
	}

	@Override
	public void onRegisterAttempt(boolean success) {

		if (success) {
			AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(
					this$0,
					"account_created",
					new AppointmentActivity$17$1(this));
		}
	}

	@Override
	public void onPasswordResetAttempt(boolean success) {
		this$0.mFlipper.showPrevious();
	}

	public void onCancel() {
		this$0.onScheduleClick(null);
	}
}
