// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg;

/** A HealthVault call failed. */
public class HVException extends RuntimeException {
    public HVException(String message) {
        super(message);
    }

    public HVException(String message, Throwable cause) {
        super(message, cause);
    }
}
