/*
 * Contract the application object fulfils so analytics code can get the server base URL, the
 * analytics environment name and the application Context from one object.
 */
package com.ralvanix.tpi.analytics;

import android.content.Context;

/**
 * Implemented by the application object: AnalyticsService reads from it which server the app
 * talks to and which analytics environment ("Production", ...) the build reports to.
 */
public interface AppEnvironment {
    String getBaseUrl();

    String getAnalyticsEnvironment();

    Context getApplicationContext();
}
