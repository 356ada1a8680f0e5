// Stand-in for the Appboy Android SDK (com.appboy), which no registry serves.
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Messaging and marketing SDK: sessions follow the app's activities, custom events and the user
 * profile go to the log under the tag "Appboy" (no messaging server can be reached here).
 */
public class Appboy {
    static final String TAG = "Appboy";
    private static Appboy sInstance;

    private final Set<Activity> openActivities = new HashSet<Activity>();
    private AppboyUser currentUser = new AppboyUser(null);

    private Appboy() {
    }

    public static synchronized Appboy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    /** Returns true when this opens a new session, i.e. no activity of the app had one open. */
    public synchronized boolean openSession(Activity activity) {
        boolean newSession = openActivities.isEmpty();
        openActivities.add(activity);
        if (newSession) {
            Log.i(TAG, "session opened by " + activity.getClass().getName());
        }
        return newSession;
    }

    /** Returns true when this closes the session, i.e. the last activity that had it open left. */
    public synchronized boolean closeSession(Activity activity) {
        if (!openActivities.remove(activity)) {
            return false;
        }
        if (openActivities.isEmpty()) {
            Log.i(TAG, "session closed by " + activity.getClass().getName());
            return true;
        }
        return false;
    }

    public synchronized boolean logCustomEvent(String eventName) {
        Log.i(TAG, "user " + currentUser.getUserId() + " event " + eventName);
        return true;
    }

    public synchronized boolean changeUser(String userId) {
        if (userId == null || !userId.equals(currentUser.getUserId())) {
            currentUser = new AppboyUser(userId);
            Log.i(TAG, "user changed to " + userId);
        }
        return true;
    }

    public synchronized AppboyUser getCurrentUser() {
        return currentUser;
    }

    public void requestInAppMessageRefresh() {
        Log.i(TAG, "in-app message refresh requested");
    }
}
