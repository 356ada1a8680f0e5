/*
 * Shows a static policy screen: the iba_text string resource is parsed as HTML and set on a
 * TextView that turns web addresses, emails, phone numbers and map addresses into links.
 */
package com.lornetra.talriLia;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.widget.TextView;

public class IBAPolicy extends TalriliaBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iba);
        TextView txt = (TextView)findViewById(R.id.iba_text);
        txt.setAutoLinkMask(Linkify.ALL);
        String val = getString(R.string.iba_text);
        Spanned htmlVal = Html.fromHtml(val);
        txt.setText(htmlVal);
    }
}
