// Stand-in for the AWS Mobile Analytics SDK (aws-android-sdk-mobileanalytics), which the registry does not serve.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.Map;
import java.util.TreeMap;

public class AnalyticsEvent {
    private final String eventType;
    private final long timestamp = System.currentTimeMillis();
    private final Map<String, String> attributes = new TreeMap<String, String>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getEventType() {
        return eventType;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public Map<String, String> getAllAttributes() {
        return new TreeMap<String, String>(attributes);
    }

    @Override
    public String toString() {
        return eventType + " @" + timestamp + " " + attributes;
    }
}
