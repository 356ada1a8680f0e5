// Stand-in for Google Analytics of Play Services (com.google.android.gms:play-services-analytics), an AAR outside the registry.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/** Sends hits for one tracking id; with no collection server here, a sent hit goes to the log under "GAv4". */
public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("GAv4", "tid " + trackingId + " hit " + new TreeMap<String, String>(hit));
    }
}
