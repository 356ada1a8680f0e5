/*
 * Routing screen that records the app's home class if one is given. It forwards the session id to
 * the profiles list when the terms were accepted, or to the terms screen otherwise, and then
 * closes itself.
 */
package com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lornetra.talriLia.healthrecord.healthvault.HealthVaultConstants;

/**
 * Entry of the health records: asks for the terms until they are accepted, then lists the
 * profiles.
 */
public class HomeActivity extends BaseHealthRecordActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String homeActivity = getIntent().getStringExtra("HomeActivity");
		// The old value is kept when the extra is absent, so re-entering without it keeps the
		// earlier home.
		if (homeActivity != null) {
			sHomeActivity = homeActivity;
		}

		Intent intent;
		// The flag defaults to false, so a first run always shows the terms.
		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean(HealthVaultConstants.EULA, false)) {
			intent = new Intent(this, ProfilesActivity.class);
		} else {
			intent = new Intent(this, TermsAndConditionsActivity.class);
		}
		intent.putExtra("sessionId", mSessionId);
		startActivity(intent);
		finish();
	}
}
