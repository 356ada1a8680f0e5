/*
 * Runs once per process, before any screen. After the parent's onCreate it sets up the network
 * session, then the auth and connect cores with their hosts, then the attribution tracker. Static
 * fields let code without an Application reference reach the tracker and the refresh flag. As the
 * AppEnvironment, it answers the base URL and the analytics environment from string resources.
 */
package com.lornetra.talriLia;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.kochava.android.tracker.Feature;
import com.lornetra.talriLia.appointment.TalriliaAuthHost;
import com.lornetra.talriLia.appointment.TalriliaConnectHost;
import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.ralvanix.tpi.analytics.AppEnvironment;
import com.talrilia.auth.AuthCore;
import com.talrilia.network.NetworkSession;

import org.json.JSONObject;

import java.util.Map;

/**
 * The app's Application: the tracking SDK's application (which starts attribution tracking) with
 * the Appboy slider refresh flag, the ad-attribution events, the Google Analytics tracker and the
 * environment the analytics service reads.
 */
public class MyApplication extends com.elleno.asotracking.MyApplication implements AppEnvironment {

    /** Set when Appboy opens a new session; the next resumed screen requests one in-app message refresh. */
    public static boolean sAppboyRefreshSliders = false;

    private static Feature sKochavaTracker;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The network session is initialised before the cores; TalriliaBaseActivity later reads
        // its cookie store after a login.
        NetworkSession.initialize(this);
        AuthCore.init(this, new TalriliaAuthHost(this));
        TalriliaConnectCore.init(this, new TalriliaConnectHost());
        sKochavaTracker = new Feature(this, getString(R.string.kochava_app_id));
    }

    /** Sends an ad-attribution event with its optional data. */
    public static void kochavaEvent(String eventName, Map<String, String> eventData) {
        // Events sent before onCreate has assigned the tracker are dropped rather than failing.
        if (sKochavaTracker != null) {
            // A null map is sent as an empty string; otherwise the map goes out as JSON object
            // text, such as {"screen":"home"}.
            sKochavaTracker.event(eventName, eventData == null ? "" : new JSONObject(eventData).toString());
        }
    }

    /** The Google Analytics tracker of the app, made on first use. */
    public synchronized Tracker getDefaultTracker() {
        // The method is synchronized, so two threads asking at once share one tracker instead of
        // creating two.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }

    public String getBaseUrl() {
        return getString(R.string.base_url);
    }

    public String getAnalyticsEnvironment() {
        return getString(R.string.analytics_environment);
    }
}
