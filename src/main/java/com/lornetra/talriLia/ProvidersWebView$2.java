/*
 * Submit handler for the home-health zip dialog. It validates the text, then dismisses the dialog,
 * logs the submission and reloads the web view with the zip appended to mUrl.
 */
package com.lornetra.talriLia;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class ProvidersWebView$2 implements View.OnClickListener {

	final ProvidersWebView providersWebView;
	final EditText zip;
	final Dialog home_health_zip;
	
	ProvidersWebView$2(ProvidersWebView b, EditText zip, Dialog home_health_zip) {

		providersWebView = b;
		
		this.zip = zip;
		this.home_health_zip = home_health_zip;
	}

	@Override
	public void onClick(View which) {
    	// Blank or whitespace-only input shows a toast and clears the field; the length check
    	// below uses the untrimmed text.
    	if (zip.getText().toString().trim().length() == 0) {
        	Toast.makeText(providersWebView, providersWebView.getString(R.string.enter_valid_zip_code), Toast.LENGTH_SHORT).show();       	
	    	zip.setText("");    		
    	} else if (zip.getText().toString().length() < 5) {
        	Toast.makeText(providersWebView, providersWebView.getString(R.string.enter_5_digit_zip_code), Toast.LENGTH_SHORT).show();
    	} else {
    		int zipCodeUSA = 0;
    		try {
    			zipCodeUSA = Integer.parseInt(zip.getText().toString());
    		} catch (Exception e) {
            	Toast.makeText(providersWebView, providersWebView.getString(R.string.enter_numbers_only_for_zip_code), Toast.LENGTH_SHORT).show();
            	return;
    		}
		    home_health_zip.dismiss();
	    	
	    	//Reload the results for the entered Zip Code
			providersWebView.captureData("find_a_provider", 0L, "home_health", "location_submitted");

	    	providersWebView.mUrl = String.format("%s&zip=%s", providersWebView.mUrl, zip.getText().toString());
    	    providersWebView.mWebView.loadUrl(providersWebView.mUrl);
    	}
	}

};
