/*
 * Extracts a general error from an HTML response body: only bodies containing an <html tag are
 * scanned, and the inner text of the first h1 or title element becomes the message.
 */
package com.talrilia.auth.models;

import android.text.Html;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTML error page: the text of its first heading (or its title) is a general error.
 */
public class HTMLGeneralError {
    /**
     * The backreference \1 makes the closing tag match the opening one; DOTALL lets the text span
     * lines and the lazy .*? stops at the first matching close. Whichever of the two elements
     * comes first in the body wins.
     */
    private static final Pattern HEADING = Pattern.compile("<(h1|title)[^>]*>(.*?)</\\1>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private String message;

    public HTMLGeneralError(String responseBody) {
        // Case-insensitive check; other bodies leave message null, so hasErrors is false.
        if (responseBody == null || !responseBody.toLowerCase().contains("<html")) {
            return;
        }
        Matcher matcher = HEADING.matcher(responseBody);
        if (matcher.find()) {
            // Html.fromHtml strips inner tags and resolves entities before trimming.
            message = Html.fromHtml(matcher.group(2)).toString().trim();
        }
    }

    public boolean hasErrors() {
        return message != null && message.length() > 0;
    }

    public Map<ErrorMessageType, List<String>> getErrorMessages() {
        Map<ErrorMessageType, List<String>> result = new HashMap<ErrorMessageType, List<String>>();
        // Meant for use after hasErrors; with no message the list holds a single null.
        result.put(ErrorMessageType.GENERAL, Collections.singletonList(message));
        return result;
    }
}
