// Stand-in for the Kochava ad-attribution SDK's tracker (com.kochava.android.tracker.Feature): only what the app calls.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

public class Feature {
    private static final String TAG = "KochavaFeature";
    private final String mAppId;

    public Feature(Context context, String appId) {
        mAppId = appId;
    }

    /** Reports an event; this stand-in logs it. */
    public void event(String eventTitle, String eventData) {
        Log.i(TAG, mAppId + " event " + eventTitle + " " + eventData);
    }
}
