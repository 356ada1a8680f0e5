package com.lornetra.talriLia.appointment.exception;

/**
 * Failure to create a family member; catchable as FamilyMemberException or
 * TalriliaNetworkException.
 */
public class CreateFamilyMemberException extends FamilyMemberException {

    private static final String TAG = CreateFamilyMemberException.class.getSimpleName();

    public CreateFamilyMemberException(String message) {
        super(message);
    }

    public CreateFamilyMemberException(Throwable throwable) {
        super(throwable);
    }
}
