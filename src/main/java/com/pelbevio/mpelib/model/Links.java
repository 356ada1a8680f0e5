/*
 * Finds the href of a named resource in an item's links object, returning null when the links
 * object, its array or a matching entry is missing.
 */
package com.pelbevio.mpelib.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the gateway's links: an object "&lt;name&gt;Links" holding an array "_a" of
 * {"resource", "href"} entries.
 */
public final class Links {
    private Links() {
    }

    /**
     * @return the href of the link to the resource, or null if there is none.
     */
    public static String href(JSONObject item, String linksName, String resource) {
        // item and resource must be non-null, as both are dereferenced without checks.
        JSONObject links = item.optJSONObject(linksName);
        JSONArray hrefs = links == null ? null : links.optJSONArray("_a");
        if (hrefs == null) return null;
        String href = null;
        for (int i = 0; i < hrefs.length(); i++) {
            JSONObject link = hrefs.optJSONObject(i);
            // The loop does not stop at a match, so when a resource appears twice the last entry's
            // href is returned.
            if (link != null && resource.equals(link.optString("resource"))) {
                href = link.optString("href", null);
            }
        }
        return href;
    }
}
