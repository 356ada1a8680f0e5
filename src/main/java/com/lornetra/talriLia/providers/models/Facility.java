/*
 * Extends Provider with a website and two premium-content strings, exposed through read-only
 * getters and left protected for subclasses.
 */
package com.lornetra.talriLia.providers.models;

public class Facility extends Provider {
    protected String website;
    protected String premiumContent;
    protected String premiumContentFull;

    // getters
    public String getWebsite() {
        return website;
    }

    public String getPremiumContent() {
        return premiumContent;
    }

    public String getPremiumContentFull() {
        return premiumContentFull;
    }
}
