// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg;

/** The platform could not be reached or did not answer. */
public class HVSystemException extends HVException {
    public HVSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
