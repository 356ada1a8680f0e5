/*
 * Cancel handler for the home-health zip dialog. It dismisses the dialog and records a
 * location_cancelled event, leaving mUrl and the web view unchanged.
 */
package com.lornetra.talriLia;

import android.app.Dialog;
import android.view.View;

class ProvidersWebView$3 implements View.OnClickListener {

	final ProvidersWebView providersWebView;
	final Dialog home_health_zip;
	
	ProvidersWebView$3(ProvidersWebView b, Dialog home_health_zip) {

		providersWebView = b;
		
		this.home_health_zip = home_health_zip;
	}

	@Override
	public void onClick(View which) {
    		home_health_zip.dismiss();
	    	
	    	//Record that the zip code prompt was cancelled
			providersWebView.captureData("find_a_provider", 0L, "home_health", "location_cancelled");
			
	    }	
};
