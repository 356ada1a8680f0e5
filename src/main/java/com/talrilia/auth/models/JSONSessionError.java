/*
 * Model of the session service's error object, set by JSON mapping; a non-empty error string
 * counts as one general error.
 */
package com.talrilia.auth.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Error of the session service: {"error": "..."}; it is a general error.
 */
public class JSONSessionError {
    private String error;

    public boolean hasErrors() {
        return error != null && error.length() > 0;
    }

    public Map<ErrorMessageType, List<String>> getErrorMessages() {
        Map<ErrorMessageType, List<String>> result = new HashMap<ErrorMessageType, List<String>>();
        // Meant for use after hasErrors; with no error the list holds a single null.
        result.put(ErrorMessageType.GENERAL, Collections.singletonList(error));
        return result;
    }
}
