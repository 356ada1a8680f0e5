/*
 * Copies a member's feature names into a list once, at construction, so later lookups need no
 * JSON.
 */
package com.pelbevio.member;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The features ("MPE" for cost estimates, ...) a member's plan offers, from its "features" array.
 */
public class FeaturesParser {
    public static final String MPE = "MPE";

    private final List<String> features = new ArrayList<String>();

    public FeaturesParser(JSONObject member) {
        // A null member or a missing array gives an empty list, so hasFeature is then false.
        JSONArray array = member == null ? null : member.optJSONArray("features");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                features.add(array.optString(i));
            }
        }
    }

    public boolean hasFeature(String feature) {
        // Exact, case-sensitive match: "mpe" does not count as MPE.
        return features.contains(feature);
    }

    public List<String> getFeatures() {
        // Returns the live list, not a copy.
        return features;
    }
}
