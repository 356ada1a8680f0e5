/*
 * OK-button handler for the validation result dialog. When the check returned HTTP 200 and the
 * screen was started with a "fetch_result" extra, it returns RESULT_OK and finishes the screen.
 * Otherwise the click changes nothing.
 */
package com.lornetra.talriLia.view.my;

import android.app.Activity;
import android.content.DialogInterface;

import java.net.HttpURLConnection;

class MemberValidationDialogListener implements DialogInterface.OnClickListener {
	final MemberValidationListener listener;
	final int statusCode;
	
	MemberValidationDialogListener(MemberValidationListener listener, int statusCode) {
		this.listener = listener;
		this.statusCode = statusCode;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// statusCode is fixed when the dialog is built, so the click acts on that response.
		if (statusCode == HttpURLConnection.HTTP_OK &&
			listener.insurance.getIntent().hasExtra("fetch_result")) {
			listener.insurance.setResult(Activity.RESULT_OK);
			listener.insurance.finish();
		}
	}		
};
