/*
 * Callback handed to the mobile analytics manager's creation: when onComplete receives the
 * finished manager, it registers three global attributes on its event client, so every later event
 * carries them. The package name is read from the Context once, at construction; the app and
 * analytics versions are stored exactly as passed.
 */
package com.ralvanix.tpi.analytics;

import android.content.Context;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsCallback;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

/**
 * Tells the analytics client which app sends its events: once the manager is made, every event
 * carries the app's package, the app version and the analytics module version.
 */
public class AnalyticsAppInfo implements AnalyticsCallback<MobileAnalyticsManager> {
    private final String packageName;
    private final String appVersion;
    private final String analyticsVersion;

    public AnalyticsAppInfo(Context context, String appVersion, String analyticsVersion) {
        // Read here so that onComplete needs no Context and only depends on the manager it is
        // given.
        this.packageName = context.getPackageName();
        this.appVersion = appVersion;
        this.analyticsVersion = analyticsVersion;
    }

    @Override
    public void onComplete(MobileAnalyticsManager manager) {
        // Global attributes apply to every event recorded afterwards, not to events sent before
        // onComplete ran.
        manager.getEventClient().addGlobalAttribute("app_package", packageName);
        manager.getEventClient().addGlobalAttribute("app_version", appVersion);
        manager.getEventClient().addGlobalAttribute("analytics_version", analyticsVersion);
    }
}
