/*
 * Dialog button listener that runs the stored callRunnable on the activity's UI thread, whichever
 * button was pressed.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;

class ProvidersWebView$21
    implements android.content.DialogInterface.OnClickListener {

	final ProvidersWebView providersWebView;
	final Runnable callRunnable;
	
	ProvidersWebView$21(ProvidersWebView b, Runnable callRunnable) {

		providersWebView = b;
		
		this.callRunnable = callRunnable;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		providersWebView.runOnUiThread(callRunnable);
	}
}
