/*
 * Supplies a POST body with no parameters by returning an empty map.
 */
package com.lornetra.talriLia.view.my;

import com.lornetra.talriLia.common.util.PostMappable;

import java.util.HashMap;
import java.util.Map;

/**
 * POST body without any fields.
 */
final class EmptyPostMappable implements PostMappable {
    @Override
    public Map<String, String> toPostMap() {
        // A new map is built on each call, so a caller adding entries affects no other request.
        return new HashMap<String, String>();
    }
}
