// Stand-in for the Appboy Android SDK UI (com.appboy.ui), which no registry serves.
package com.appboy.ui.inappmessage;

import android.app.Activity;

/** Holds the activity that in-app messages are shown over; with no messages to receive, it shows none. */
public class AppboyInAppMessageManager {
    private static final AppboyInAppMessageManager INSTANCE = new AppboyInAppMessageManager();
    private Activity activity;

    public static AppboyInAppMessageManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerInAppMessageManager(Activity activity) {
        this.activity = activity;
    }

    public synchronized void unregisterInAppMessageManager(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
