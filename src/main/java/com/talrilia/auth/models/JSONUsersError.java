/*
 * Sorts the users service's per-field error lists into email, password and general buckets,
 * merging all other field names into GENERAL.
 */
package com.talrilia.auth.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Errors of the users service: {"errors": {"email": [...], "password": [...], "base": [...]}}.
 * Fields other than email and password count as general errors.
 */
public class JSONUsersError {
    private Map<String, List<String>> errors;

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    public Map<ErrorMessageType, List<String>> getErrorMessages() {
        Map<ErrorMessageType, List<String>> result = new HashMap<ErrorMessageType, List<String>>();
        // Iterates errors without a null check, so call it only after hasErrors returns true.
        for (Map.Entry<String, List<String>> entry : errors.entrySet()) {
            // Any key besides email and password, such as base, lands in GENERAL; base [a] and
            // name [b] merge into GENERAL [a, b].
            ErrorMessageType type = ErrorMessageType.GENERAL;
            if ("email".equals(entry.getKey())) {
                type = ErrorMessageType.EMAIL;
            } else if ("password".equals(entry.getKey())) {
                type = ErrorMessageType.PASSWORD;
            }
            // The bucket is created before the null check, so a field with a null list still maps
            // to an empty list.
            if (result.get(type) == null) {
                result.put(type, new ArrayList<String>());
            }
            if (entry.getValue() != null) {
                result.get(type).addAll(entry.getValue());
            }
        }
        return result;
    }
}
