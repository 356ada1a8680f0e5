/*
 * Presents the terms and waits for a choice; the caller reads the result code. Accepting writes
 * two keys to the default preferences before returning. Declining, including by Back, writes
 * nothing and only logs the choice.
 */
package com.lornetra.talriLia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.lornetra.talriLia.common.util.TalriliaHelper;

/**
 * The terms of use shown at first launch (and after an app update from before 3.42). Accepting
 * stores the acceptance with the app version and returns RESULT_OK; declining returns
 * RESULT_CANCELED, on which the launcher closes the app.
 */
public class Terms extends Activity {

    private String mSessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);
        // The session id from the launching intent tags both clickstream events; it is null if the
        // extra is absent.
        mSessionId = getIntent().getStringExtra("sessionId");

        findViewById(R.id.terms_accept).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAccept();
            }
        });
        findViewById(R.id.terms_decline).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDecline();
            }
        });
    }

    final void onAccept() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(getString(R.string.terms_accepted), true);
        // Stored as a float from getAppVersion. A version name of "3.42" gives 3.42f, while one
        // that is not a plain number, such as "3.42.1", is stored as 0.
        editor.putFloat("terms_agreement_app_version", getAppVersion());
        // apply() writes in the background, so the result can return before the disk write
        // finishes.
        editor.apply();

        TalriliaRootActivity.captureData(mSessionId, this, "terms", 0, "accepted", "");
        setResult(RESULT_OK);
        finish();
    }

    final void onDecline() {
        TalriliaRootActivity.captureData(mSessionId, this, "terms", 0, "declined", "");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as a decline, so the screen can never be left without a result.
        onDecline();
    }

    /** The app's version name as a number, e.g. 3.42. */
    private float getAppVersion() {
        try {
            return Float.parseFloat(TalriliaHelper.getAppVersionString(this));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
