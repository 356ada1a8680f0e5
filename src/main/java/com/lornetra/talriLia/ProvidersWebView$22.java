/*
 * Dialog click listener with an empty onClick, so a click runs no code of its own.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;

class ProvidersWebView$22
    implements android.content.DialogInterface.OnClickListener {

	final ProvidersWebView providersWebView;

	ProvidersWebView$22(ProvidersWebView b) {

		providersWebView = b;
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
