/*
 * Dialog item listener that starts turn-by-turn navigation to the picked address using a
 * google.navigation query.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ProvidersWebView$16
    implements android.content.DialogInterface.OnClickListener
{

    @Override
	public void onClick(DialogInterface dialog, int item)
    {
        // Uri.encode escapes spaces and commas in the address so it stays a single q value.
        Intent googleMapIntent = new Intent("android.intent.action.VIEW", Uri.parse("google.navigation:q=" + Uri.encode(items[item])));
        googleMapIntent.setFlags(0x10200000);
        providersWebView.startActivity(googleMapIntent);
    }

    ProvidersWebView$16(ProvidersWebView providerswebview, String as[])
    {
        providersWebView = providerswebview;
        items = as;
    }

    final ProvidersWebView providersWebView;
    final String items[];
}
