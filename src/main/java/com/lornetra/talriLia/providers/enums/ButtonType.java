/*
 * Maps each button kind to its string key and back; getByString matches exactly and
 * case-sensitively, returning null for unknown or null input.
 */
package com.lornetra.talriLia.providers.enums;

public enum ButtonType {
    CHECK_IN("ercheckin"),
    APPOINTMENT("appointment");

    private String mStringType;

    ButtonType(String stringType) {
        mStringType = stringType;
    }

    public String getStringType() {
        return mStringType;
    }

    public static ButtonType getByString(String str) {
        for (ButtonType e : values()) {
            if (e.getStringType().equals(str)) return e;
        }

        return null;
    }
}
