package com.dalretec.msso.token;

/**
 * An ID token and its type, as issued by the token server.
 */
public class IdToken {
    private final String value;
    private final String type;

    public IdToken(String value, String type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
