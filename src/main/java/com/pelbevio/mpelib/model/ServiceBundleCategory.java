/*
 * Groups the service bundles of one category, parsing each bundle entry through
 * ServiceBundle.parse in reply order.
 */
package com.pelbevio.mpelib.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named group of service bundles; the name may be empty.
 */
public class ServiceBundleCategory implements Serializable {
    private String name;
    private ArrayList<ServiceBundle> serviceBundles = new ArrayList<ServiceBundle>();

    void parse(JSONObject json) {
        name = json.optString("name", null);
        // A missing array leaves the category with no bundles rather than failing.
        JSONArray bundles = json.optJSONArray("serviceBundles");
        if (bundles != null) {
            for (int i = 0; i < bundles.length(); i++) {
                JSONObject bundleJson = bundles.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (bundleJson != null) {
                    ServiceBundle bundle = new ServiceBundle();
                    bundle.parse(bundleJson);
                    serviceBundles.add(bundle);
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public ArrayList<ServiceBundle> getServiceBundles() {
        // Returns the live list, so changes to it show in the category.
        return serviceBundles;
    }

    @Override
    public String toString() {
        // May return null or an empty string when the category is shown as text.
        return name;
    }
}
