package com.lornetra.talriLia.appointment.exception;

/**
 * Exception thrown potentially during communications with the CCE eligibility service
 *
 */
public class CceEligibilityException extends TalriliaNetworkException {
    /**
     * The tag is taken from FamilyMemberException, not from this class.
     */
    private static final String TAG = FamilyMemberException.class.getSimpleName();

    public CceEligibilityException(String message) {
        super(message);
    }

    public CceEligibilityException(Throwable cause) {
        super(cause);
    }
}
