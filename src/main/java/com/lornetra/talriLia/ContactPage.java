/*
 * Shows the contact text with web addresses, emails, phone numbers and map addresses turned into
 * tappable links, and logs one clickstream event on opening.
 */
package com.lornetra.talriLia;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

/** Help screen (from About and Help) showing the contact page text. */
public class ContactPage extends TalriliaBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_page);
        Linkify.addLinks((TextView) findViewById(R.id.contact_text), Linkify.ALL);
        // Logged with id 0 and empty action and details, as the other help screens do.
        captureData("contact_us", 0, "", "");
    }
}
