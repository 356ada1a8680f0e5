// Stand-in for the AWS Mobile Analytics SDK (aws-android-sdk-mobileanalytics), which the registry does not serve.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> INSTANCES = new HashMap<String, MobileAnalyticsManager>();

    private final EventClient eventClient;

    private MobileAnalyticsManager(Context context, String appId, AnalyticsConfig config) {
        eventClient = new EventClient(context, appId, config);
    }

    public static MobileAnalyticsManager getOrCreateInstance(Context context, String appId, Regions region,
            AWSCredentialsProvider credentialsProvider, AnalyticsConfig config,
            AnalyticsCallback<MobileAnalyticsManager> callback) throws InitializationException {
        // The region and credentials provider are only checked for null and never used again,
        // because this stub never contacts the analytics service that the SDK reaches with them.
        if (context == null || appId == null || appId.length() == 0 || region == null || credentialsProvider == null) {
            throw new InitializationException("A context, app id, region and credentials provider are required");
        }
        MobileAnalyticsManager manager;
        synchronized (INSTANCES) {
            manager = INSTANCES.get(appId);
            if (manager == null) {
                manager = new MobileAnalyticsManager(context.getApplicationContext(), appId,
                        config != null ? config : new AnalyticsConfig());
                INSTANCES.put(appId, manager);
            }
        }
        if (callback != null) {
            callback.onComplete(manager);
        }
        return manager;
    }

    public EventClient getEventClient() {
        return eventClient;
    }
}
