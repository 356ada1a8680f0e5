/*
 * Dialog button listener that posts the stored showRunnable to the activity's UI thread, whichever
 * button fired it.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;

class ProvidersWebView$15
    implements android.content.DialogInterface.OnClickListener {

	final ProvidersWebView providersWebView;
	final Runnable showRunnable;
	
	ProvidersWebView$15(ProvidersWebView b, Runnable showRunnable) {

		providersWebView = b;
		
		this.showRunnable = showRunnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        providersWebView.runOnUiThread(showRunnable);
	}
}
