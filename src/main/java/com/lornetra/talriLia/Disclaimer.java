/*
 * Shows the disclaimer text with addresses, emails and phone numbers made into links, and logs one
 * clickstream event on opening.
 */
package com.lornetra.talriLia;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

/** Help screen (from About and Help) showing the disclaimer text. */
public class Disclaimer extends TalriliaBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer);
        Linkify.addLinks((TextView) findViewById(R.id.disclaimer_text), Linkify.ALL);
        // Logged with id 0 and empty action and details, matching the other help screens.
        captureData("legal", 0, "", "");
    }
}
