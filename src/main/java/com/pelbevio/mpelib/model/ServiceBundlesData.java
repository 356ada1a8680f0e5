/*
 * Turns a health care services reply into a list of categories, each of which parses its own
 * bundles, so one parse call builds the whole category and bundle tree.
 */
package com.pelbevio.mpelib.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bundle categories of a GetHealthCareServicesRes reply.
 */
public class ServiceBundlesData {
    private ArrayList<ServiceBundleCategory> serviceBundleCategories = new ArrayList<ServiceBundleCategory>();

    public void parse(JSONObject response) {
        JSONObject res = response.optJSONObject("GetHealthCareServicesRes");
        JSONArray categories = res == null ? null : res.optJSONArray("serviceBundleCategories");
        // A reply without the wrapper or the array leaves the list unchanged; parse is additive,
        // so each call appends to what earlier calls added.
        if (categories == null) return;
        for (int i = 0; i < categories.length(); i++) {
            JSONObject categoryJson = categories.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (categoryJson != null) {
                ServiceBundleCategory category = new ServiceBundleCategory();
                category.parse(categoryJson);
                serviceBundleCategories.add(category);
            }
        }
    }

    public ArrayList<ServiceBundleCategory> getServiceBundleCategories() {
        return serviceBundleCategories;
    }
}
