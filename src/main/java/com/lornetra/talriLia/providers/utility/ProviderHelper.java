package com.lornetra.talriLia.providers.utility;

import android.text.TextUtils;

import com.lornetra.talriLia.providers.models.Provider;

public class ProviderHelper {
    /**
     * Build a provider's address string from street (plus the second street line if present),
     * city, state and ZIP.
     * @param p Provider from which to extract fields
     * @param multiLine if true, separate the street parts and the city line with newlines; otherwise use a space
     * @return assembled address string
     */
    public static String buildAddress(Provider p, boolean multiLine) {
        // The same pattern joins the two street lines and then the street part to the city line,
        // so one flag controls both separators.
        String delim = multiLine ? "%s\n%s" : "%s %s";
        // With multiLine false, "1 Main", "Apt 2", "Denver", "CO", "80202" gives "1 Main Apt 2
        // Denver, CO 80202"; an empty second street line is skipped entirely.
        String addressParts = String.format(delim,
        (!TextUtils.isEmpty(p.getStreet2()))
                ? String.format(delim, p.getStreet(), p.getStreet2())
                : p.getStreet(),
        String.format("%s, %s %s", p.getCity(), p.getStateAbbreviated(), p.getZip()));
        return addressParts;
    }
}
