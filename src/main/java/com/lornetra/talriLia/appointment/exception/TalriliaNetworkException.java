/*
 * Common checked parent of the family, family member, appointment book and insurance exceptions,
 * so a single catch clause handles all of them.
 */
package com.lornetra.talriLia.appointment.exception;

public class TalriliaNetworkException extends Exception {

    private static final String TAG = TalriliaNetworkException.class.getSimpleName();

    public TalriliaNetworkException() {
        super();
    }

    public TalriliaNetworkException(String message) {
        super(message);
    }

    public TalriliaNetworkException(Throwable throwable) {
        super(throwable);
    }

    public TalriliaNetworkException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
