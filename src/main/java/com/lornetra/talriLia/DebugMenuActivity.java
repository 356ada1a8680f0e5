/*
 * Binds each checkbox on the debug screen to a boolean in the default shared preferences. A change
 * is written as soon as the box is toggled, and other code sees it the next time it reads that
 * key.
 */
package com.lornetra.talriLia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Debug menu (home tile shown after typing "debugmenu" in search): switches for the log upload and
 * the medication updates that the base activities read.
 */
public class DebugMenuActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_menu);
        bindSwitch(R.id.debug_log_upload_enabled, "log_upload_enabled");
        bindSwitch(R.id.debug_medications_updates_enabled, "medications_updates_enabled");
    }

    private void bindSwitch(int id, final String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox box = (CheckBox) findViewById(id);
        // A key that was never written reads as true, so on a fresh install both switches show as
        // on.
        box.setChecked(prefs.getBoolean(key, true));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                prefs.edit().putBoolean(key, checked).apply();
            }
        });
    }
}
