/*
 * Reads a response body as a JSON array and keeps each element as a general error; a body that is
 * not an array leaves the list empty, so hasErrors tells whether this shape matched.
 */
package com.talrilia.auth.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A body that is a JSON array of messages; each one is a general error.
 */
public class JSONArrayError {
    private final List<String> messages = new ArrayList<String>();

    public JSONArrayError(String responseBody) {
        if (responseBody == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(responseBody);
            for (int i = 0; i < array.length(); i++) {
                messages.add(array.getString(i));
            }
        } catch (JSONException e) {
            // not an array
        }
    }

    public boolean hasErrors() {
        return !messages.isEmpty();
    }

    public Map<ErrorMessageType, List<String>> getErrorMessages() {
        Map<ErrorMessageType, List<String>> result = new HashMap<ErrorMessageType, List<String>>();
        // The internal list itself goes into the map, not a copy.
        result.put(ErrorMessageType.GENERAL, messages);
        return result;
    }
}
