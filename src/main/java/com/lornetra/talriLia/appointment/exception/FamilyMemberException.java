/*
 * Checked parent of the create and update family member failures; it has only message and cause
 * constructors, with no empty one.
 */
package com.lornetra.talriLia.appointment.exception;

public class FamilyMemberException extends TalriliaNetworkException {

    private static final String TAG = FamilyMemberException.class.getSimpleName();

    public FamilyMemberException(String message) {
        super(message);
    }

    public FamilyMemberException(Throwable throwable) {
        super(throwable);
    }
}
