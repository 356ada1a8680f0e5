/*
 * Dialog item listener for the phone picker. It opens a tel: URI built from the number at the
 * clicked index.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ProvidersWebView$20$1
    implements android.content.DialogInterface.OnClickListener
{

    @Override
	public void onClick(DialogInterface dialog, int item)
    {
        Intent callIntent = new Intent("android.intent.action.VIEW", Uri.parse("tel:" + numbers[item]));
        outer.providersWebView.startActivity(callIntent);
    }

    ProvidersWebView$20$1(ProvidersWebView$20 outer, String as[])
    {
        this.outer = outer;
        // numbers must be the array shown in the dialog so the clicked index lines up.
        numbers = as;
    }

    final ProvidersWebView$20 outer;    
    final String numbers[];
}
