// Stand-in for the AWS Mobile Analytics SDK (aws-android-sdk-mobileanalytics), which the registry does not serve.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class AnalyticsConfig {
    private boolean allowsWANDelivery = true;

    public AnalyticsConfig withAllowsWANDelivery(boolean allowsWANDelivery) {
        this.allowsWANDelivery = allowsWANDelivery;
        return this;
    }

    public boolean getAllowsWANDelivery() {
        return allowsWANDelivery;
    }
}
