/*
 * Holds one action button parsed from a JSON object; its type string is resolved through
 * ButtonType on each call, and getFullText adds HTML subtext only for physicians.
 */
package com.lornetra.talriLia.providers.models;

import android.text.TextUtils;

import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.enums.ButtonType;

import org.json.JSONObject;

public class Button {
    private String type;
    private String text;
    private String subtext;
    private String url;
    private int appointmentBookId;

    /**
     * optString and optInt give empty strings and 0 for absent keys.
     */
    public Button(JSONObject source) {
        type = source.optString("type");
        text = source.optString("text");
        subtext = source.optString("subtext");
        url = source.optString("url");
        appointmentBookId = source.optInt("appointment_book_id");
    }

    /**
     * Null when the stored string matches no ButtonType, including the empty string left by a
     * missing key.
     */
    public ButtonType getType() {
        return ButtonType.getByString(type);
    }

    public String getText() {
        return text;
    }

    public String getSubtext() {
        return subtext;
    }

    public String getUrl() {
        return url;
    }

    public int getAppointmentBookId() {
        return appointmentBookId;
    }

    public String getFullText(ProviderManager.ProviderType type) {
        String fullText;
        switch (type) {
            case physicians:
                // Example: text "Book" with subtext "Online" gives
                // "Book<br><small>Online</small>"; empty subtext returns the text alone.
                fullText = TextUtils.isEmpty(subtext) ? text : String.format("%s<br><small>%s</small>",
                        text, subtext);
                break;
            default:
                fullText = text;
                break;
        }

        return fullText;
    }
}
