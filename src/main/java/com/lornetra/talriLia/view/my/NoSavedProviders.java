/*
 * Only inflates the no-saved-providers layout on top of the app's base activity; it reads no
 * extras and keeps no state.
 */
package com.lornetra.talriLia.view.my;

import android.os.Bundle;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;

/**
 * Shown instead of the saved-providers page when the member has saved no physician or facility yet.
 */
public class NoSavedProviders extends TalriliaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_saved_providers);
    }
}
