/*
 * Collects the providers of a search reply, in reply order, as SearchResultItem objects.
 */
package com.pelbevio.mpelib.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The providers of a SearchProvidersRes reply.
 */
public class SearchResultListData {
    private ArrayList<SearchResultItem> results = new ArrayList<SearchResultItem>();

    /**
     * Appends rather than replaces, so a second parse call adds its providers after the first; a
     * reply without the wrapper or the array leaves the list unchanged.
     */
    public void parse(JSONObject response) {
        JSONObject res = response.optJSONObject("SearchProvidersRes");
        JSONArray providers = res == null ? null : res.optJSONArray("providers");
        if (providers == null) return;
        for (int i = 0; i < providers.length(); i++) {
            JSONObject providerJson = providers.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (providerJson != null) {
                SearchResultItem item = new SearchResultItem();
                item.parse(providerJson);
                results.add(item);
            }
        }
    }

    public ArrayList<SearchResultItem> getResults() {
        return results;
    }
}
