// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg;

/** The platform answered with a status code other than 0 (OK). */
public class HVStatusException extends HVException {
    private final int code;

    public HVStatusException(int code, String message) {
        super("HealthVault status " + code + ": " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
