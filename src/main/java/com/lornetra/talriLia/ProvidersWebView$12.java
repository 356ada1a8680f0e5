/*
 * Menu item listener that opens the activity's search through onSearchRequested and returns true
 * to mark the click as handled.
 */
package com.lornetra.talriLia;

import android.view.MenuItem;

class ProvidersWebView$12
    implements android.view.MenuItem.OnMenuItemClickListener {

	final ProvidersWebView providersWebView;
	
	ProvidersWebView$12(ProvidersWebView b) {

		providersWebView = b;

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
        providersWebView.onSearchRequested();
        return true;
	}
}
