/*
 * Dismiss listener with an empty body, so dismissing the dialog runs no extra code.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;

class ProvidersWebView$5
    implements android.content.DialogInterface.OnDismissListener {

	final ProvidersWebView providersWebView;

	ProvidersWebView$5(ProvidersWebView b) {

		providersWebView = b;

	}

	@Override
	public void onDismiss(DialogInterface dialog) { }
}
