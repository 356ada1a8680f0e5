/*
 * One service bundle from a health care services reply; parse is package-private and is called by
 * ServiceBundleCategory.
 */
package com.pelbevio.mpelib.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A service bundle (a priced set of services).
 */
public class ServiceBundle implements Serializable {
    private String name;
    private String bundleId;
    /**
     * The address of the providers search for this bundle.
     */
    private String serviceCode;

    /**
     * Fields missing from the entry stay null.
     */
    void parse(JSONObject json) {
        name = json.optString("name", null);
        bundleId = json.optString("bundleId", null);
        // Null when the entry has no servicebundles.providers link.
        serviceCode = Links.href(json, "servicebundlesLinks", "servicebundles.providers");
    }

    public String getName() {
        return name;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    @Override
    public String toString() {
        // Gives the name when the bundle is shown as text; it may be null.
        return name;
    }
}
