package com.lornetra.talriLia.appointment.exception;

/**
 * Failure to update a family member; catchable as FamilyMemberException or
 * TalriliaNetworkException.
 */
public class UpdateFamilyMemberException extends FamilyMemberException {

    private static final String TAG = UpdateFamilyMemberException.class.getSimpleName();

    public UpdateFamilyMemberException(String message) {
        super(message);
    }

    public UpdateFamilyMemberException(Throwable throwable) {
        super(throwable);
    }
}
