// Stand-in for the Elleno attribution-tracking SDK (com.elleno.asotracking), which no registry serves.
package com.elleno.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Attribution events of the app (registration steps and "purchases" of content). With no
 * attribution server to reach here, an uploaded event is written to the log under the tag
 * "EllenoTracking"; events before initialize() are dropped, as the SDK has no app to count them for.
 */
public final class EllenoTrackingManager {
    static final String TAG = "EllenoTracking";

    public enum RegistrationEvent { EVENT1, EVENT2, EVENT3 }

    public enum PurchaseEvent { EVENT1, EVENT2, EVENT3, EVENT4 }

    private static String sPackageName;

    private EllenoTrackingManager() {
    }

    public static synchronized void initialize(Application application) {
        sPackageName = application.getPackageName();
    }

    public static synchronized void uploadRegistration(Context context, RegistrationEvent event) {
        if (sPackageName == null) {
            Log.w(TAG, "not initialized, dropped registration " + event);
            return;
        }
        Log.i(TAG, sPackageName + " registration " + event);
    }

    public static synchronized void uploadPurchase(Context context, PurchaseEvent event, double revenue, String currency) {
        if (sPackageName == null) {
            Log.w(TAG, "not initialized, dropped purchase " + event);
            return;
        }
        Log.i(TAG, sPackageName + " purchase " + event + " " + revenue + " " + currency);
    }
}
