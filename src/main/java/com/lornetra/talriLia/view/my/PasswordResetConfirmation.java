/*
 * Extends the plain platform Activity rather than the app's base, so it only shows its layout and
 * records nothing.
 */
package com.lornetra.talriLia.view.my;

import android.app.Activity;
import android.os.Bundle;

import com.lornetra.talriLia.R;

/**
 * Shown once a password reset request went out: tells the user to follow the emailed link.
 */
public class PasswordResetConfirmation extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_password_reset_confirmation);
	}
}
