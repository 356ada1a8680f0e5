/*
 * Loads the application token from shared preferences into a static field shared by all instances
 * on each creation, seeding and saving a fixed default when none is stored.
 */
package com.lornetra.talriLia.view.my;

import android.os.Bundle;

import com.lornetra.talriLia.ITSharedPreferences;
import com.lornetra.talriLia.TalriliaBaseActivity;

public class AetnaBaseActivity extends TalriliaBaseActivity
{
    private static String sApplicationToken = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        sApplicationToken = ITSharedPreferences.getAetnaApplicationToken( this );
        // Null means nothing is stored yet; saving the default lets later creations read it back.
        if ( sApplicationToken == null ) {
            sApplicationToken = "APPLICATION_TOKEN_PLACEHOLDER";
            ITSharedPreferences.setAetnaApplicationToken( this, sApplicationToken );
        }
    }

}
