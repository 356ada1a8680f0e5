/*
 * Logs out the current appointment account in the background through AppointmentSettingHelper,
 * clearing stored headers and cookies if that logout reports an exception. Returns true whether or
 * not an account was signed in.
 */
package com.lornetra.talriLia;

import android.content.Context;
import android.os.AsyncTask;

import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.SimpleAppointmentListener;

public class UserLogoutTask extends AsyncTask<String, Void, Boolean> {
	private Context mContext;
 
	public UserLogoutTask(Context context){
		this.mContext = context;
	}
 
	@Override
	protected Boolean doInBackground(String... arg0) {
	    final AppointmentSettingHelper appSettings = AppointmentSettingHelper.getInstance();
	    // The shared helper gets this task's context before any account lookup.
	    appSettings.setContext(mContext);
		TalriliaUser currentUser = appSettings.getCurrentAccount();
		// With no current account, nothing is sent and nothing is cleared.
		if (currentUser != null)
		    appSettings.degradedLogoutAccount(currentUser, new SimpleAppointmentListener() {
		    	@Override
		    	public void onAppointmentEventException(Exception e) {
		    		// If something went wrong, delete the local cookie anyway
		    		appSettings.clearHeadersAndCookies();
		    	}
		    });
		
		// Constant result; it does not reflect whether the logout succeeded.
		return true;
	} 
}
