/*
 * Dialog item listener for the address picker. It opens a maps directions URL with the chosen
 * address as the destination.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ProvidersWebView$14$1
    implements android.content.DialogInterface.OnClickListener
{

    @Override
	public void onClick(DialogInterface dialog, int item)
    {
        Intent googleMapIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://maps.google.com/maps?f=d&daddr=" + items[item]));
        googleMapIntent.setFlags(0x10200000);
        outer.providersWebView.startActivity(googleMapIntent);
    }

    ProvidersWebView$14$1(ProvidersWebView$14 outer, String as[])
    {
        this.outer = outer;
        // items must be the same array shown in the dialog, so the clicked index selects the
        // matching address.
        items = as;
    }

    final ProvidersWebView$14 outer;
    final String items[];
}
