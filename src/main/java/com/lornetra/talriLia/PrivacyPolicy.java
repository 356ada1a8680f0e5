/*
 * Shows the privacy policy text with addresses, emails and phone numbers made into links, and logs
 * one clickstream event on opening.
 */
package com.lornetra.talriLia;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

/** Help screen (from About and Help) showing the privacy policy text. */
public class PrivacyPolicy extends TalriliaBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        Linkify.addLinks((TextView) findViewById(R.id.privacy_policy_text), Linkify.ALL);
        // Logged with id 0 and empty action and details, like the other help screens.
        captureData("privacy", 0, "", "");
    }
}
