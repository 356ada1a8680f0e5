/*
 * Holds a session's token, device key and message list; the setters are package-private, so only
 * this package fills it in.
 */
package com.ixtanix.services.session;

import java.util.ArrayList;
import java.util.List;

/* Value object to hold session information */
public class SessionState {

    private String sessionToken;
    private String deviceKey;
    private List messages;

    public String getSessionToken() {
        // An unset token is replaced by COMPROMISED and kept, so this getter never returns null.
        if (sessionToken == null) {
            sessionToken = "COMPROMISED";
        }
        return sessionToken;
    }

    void setSessionToken(String rToken) {
        this.sessionToken = rToken;
    }

    void addMessages(List m) {
        this.getMessages().addAll(m);
    }

    public String getDeviceKey() {
        if (deviceKey == null) {
            deviceKey = "COMPROMISED";
        }
        return deviceKey;
    }

    void setDeviceKey(String Key) {
        this.deviceKey = Key;
    }

    /**
     * Returns the live list, created on first use; addMessages appends through it, so earlier
     * callers see later additions.
     */
    public List getMessages() {
        if (messages == null) {
            messages = new ArrayList();
        }
        return messages;
    }

}
