/*
 * Focus listener that, whenever the watched view gains focus, switches the given dialog's window
 * to keep the soft keyboard visible. Losing focus changes nothing.
 */
package com.lornetra.talriLia;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

class ProvidersWebView$1 implements View.OnFocusChangeListener {

	final ProvidersWebView providersWebView;
	final Dialog home_health_zip;
	
	ProvidersWebView$1(ProvidersWebView providersWebview, Dialog home_health_zip) {

        providersWebView = providersWebview;
        
        this.home_health_zip = home_health_zip;
    }

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	   if (hasFocus) {
	       home_health_zip.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	   }
	}
}
