// Stand-in for the HealthVault Java/Android SDK (com.microsoft.hsg), which no registry serves.
package com.microsoft.hsg;

/** The platform's answer could not be read. */
public class HVParseException extends HVException {
    public HVParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
