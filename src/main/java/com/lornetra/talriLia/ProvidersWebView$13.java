/*
 * Menu item listener that calls the activity's refresh method and returns true so the click counts
 * as handled.
 */
package com.lornetra.talriLia;

import android.view.MenuItem;

class ProvidersWebView$13
    implements android.view.MenuItem.OnMenuItemClickListener {

	final ProvidersWebView providersWebView;
	
	ProvidersWebView$13(ProvidersWebView b) {

		providersWebView = b;
		
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
        providersWebView.refresh();
        return true;
	}
}
