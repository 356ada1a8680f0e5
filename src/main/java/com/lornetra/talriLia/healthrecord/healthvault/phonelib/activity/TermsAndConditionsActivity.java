/*
 * Reads the terms text from a raw resource, renders it as HTML with tappable links, and stores the
 * user's answer as the boolean preference "Conditions_Accept". The answer is written to the
 * default shared preferences before the screen moves on or closes.
 */
package com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.healthrecord.healthvault.StringUtil;

/**
 * This class prompts the user with Terms and Conditions.
 * Accepting stores the choice and opens the home screen; declining stores it and closes the screen.
 */
public class TermsAndConditionsActivity extends BaseHealthRecordActivity {

	SharedPreferences mPreferences;

	@Override
	protected void onCreate(Bundle bundle) {
		
		super.onCreate(bundle);
		setScreenLayout(R.layout.conditions);
		setTitle("Terms");

		Resources resources = getResources();

		// Starting from an empty string means a failed read still leaves non-null text to render,
		// and the buttons below are still wired up.
		String content = "";
		try {
			content = StringUtil.inputStreamToString(resources.openRawResource(R.raw.conditions));
			
		} catch (Resources.NotFoundException ex) {
			Log.e("MyHealthRecordLog", ex.getMessage());
			Toast.makeText(getBaseContext(), "Terms & Conditions Missed", Toast.LENGTH_SHORT).show();
		}
		catch(Exception ex) {
			Log.e("MyHealthRecordLog", "Error while reading terms and conditions file");
			Toast.makeText(getBaseContext(), "Error while loading terms & conditions", Toast.LENGTH_SHORT).show();
		}

		TextView conditions = (TextView) findViewById(R.id.lbl_conditions);
		conditions.setClickable(true);
		// LinkMovementMethod is what makes links inside the HTML respond to taps; without it they
		// render but do nothing.
		conditions.setMovementMethod(LinkMovementMethod.getInstance());
		conditions.setText(Html.fromHtml(content));

		Button accept = (Button) findViewById(R.id.btn_accept);
		Button decline = (Button) findViewById(R.id.btn_decline);
		// The default preferences are app-wide, so any code reading the "Conditions_Accept" key
		// sees this answer.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// apply() queues the write without blocking the click, and the in-memory value
				// updates at once.
				mPreferences.edit().putBoolean("Conditions_Accept", true).apply();
				
				Intent intent = new Intent(TermsAndConditionsActivity.this, HomeActivity.class);
				intent.putExtra("sessionId", mSessionId);
				startActivity(intent);
				// Finishing takes the terms screen off the back stack, so Back from the home
				// screen does not return here.
				TermsAndConditionsActivity.this.finish();
			}
		});

		decline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mPreferences.edit().putBoolean("Conditions_Accept", false).apply();
				TermsAndConditionsActivity.this.finish();
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false means this screen shows no options menu.
		return false;
	}

}
