// Stand-in for the AWS Mobile Analytics SDK (aws-android-sdk-mobileanalytics), which the registry does not serve.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps recorded events in a queue until submitEvents() hands them on. With no analytics endpoint
 * to reach here, a submitted event is written to the log under the tag "AWSMobileAnalytics".
 */
public class EventClient {
    static final String TAG = "AWSMobileAnalytics";

    private final Context context;
    private final String appId;
    private final AnalyticsConfig config;
    private final Map<String, String> globalAttributes = new TreeMap<String, String>();
    private final List<AnalyticsEvent> queue = new ArrayList<AnalyticsEvent>();

    EventClient(Context context, String appId, AnalyticsConfig config) {
        this.context = context;
        this.appId = appId;
        this.config = config;
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void addGlobalAttribute(String name, String value) {
        globalAttributes.put(name, value);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        for (Map.Entry<String, String> attribute : globalAttributes.entrySet()) {
            if (event.getAttribute(attribute.getKey()) == null) {
                event.addAttribute(attribute.getKey(), attribute.getValue());
            }
        }
        queue.add(event);
    }

    public synchronized void submitEvents() {
        if (!config.getAllowsWANDelivery() && !onWifi()) {
            return;
        }
        for (AnalyticsEvent event : queue) {
            Log.i(TAG, "app " + appId + " submitted " + event);
        }
        queue.clear();
    }

    private boolean onWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
