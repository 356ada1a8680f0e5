/*
 * Base screen of the health-record activities. onCreate takes the session id from the launching
 * intent's "sessionId" extra and gets the shared manager instance, and subclasses pass mSessionId
 * on in every intent they start. The options menu offers home and logout, and both end in goHome.
 * goHome reopens the screen named by sHomeActivity on a cleared stack, or only finishes this
 * screen when no home class was set.
 */
package com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lornetra.talriLia.healthrecord.healthvault.HealthVaultManager;
import com.lornetra.talriLia.healthrecord.healthvault.R;

/**
 * Base of the health-record screens: keeps the session id handed on between them and the
 * HealthVault manager, and offers home and logout in the options menu.
 */
public class BaseHealthRecordActivity extends Activity {

	/**
	 * These are the menu item ids that onOptionsItemSelected matches on, so they must stay
	 * distinct.
	 */
	private static final int MENU_HOME = 1;
	private static final int MENU_LOGOUT = 2;

	// Class name of the app screen that home and logout return to, handed to HomeActivity as
	// its "HomeActivity" extra.
	protected static String sHomeActivity;

	protected HealthVaultManager mHealthVaultManager;
	/**
	 * This is null when the launching intent carried no "sessionId" extra, and it is still passed
	 * on as is.
	 */
	protected String mSessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSessionId = getIntent().getStringExtra("sessionId");
		mHealthVaultManager = HealthVaultManager.getInstance(this);
	}

	protected void setScreenLayout(int layoutResID) {
		setContentView(layoutResID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, "Home").setIcon(R.drawable.home);
		menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, "Logout").setIcon(R.drawable.logout);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_HOME) {
			goHome();
			return true;
		}
		if (item.getItemId() == MENU_LOGOUT) {
			logout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends the HealthVault session and leaves the health-record screens.
	 */
	protected void logout() {
		mHealthVaultManager.logout();
		goHome();
	}

	private void goHome() {
		if (sHomeActivity != null) {
			Intent intent = new Intent();
			intent.setClassName(this, sHomeActivity);
			// FLAG_ACTIVITY_CLEAR_TOP closes the screens above an existing home instance instead
			// of stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("sessionId", mSessionId);
			startActivity(intent);
		}
		// The screen finishes whether or not a home class was known, so home and logout always
		// leave it.
		finish();
	}
}
