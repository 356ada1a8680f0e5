/*
 * Checked exception whose four constructors (empty, message, cause, message and cause) each hand
 * their arguments to TalriliaNetworkException unchanged.
 */
package com.lornetra.talriLia.appointment.exception;

/**
 * Failure loading the patient family; caught by TalriliaNetworkException handlers.
 */
public class GetFamilyException extends TalriliaNetworkException {
    private static final String TAG = GetFamilyException.class.getSimpleName();
	
    public GetFamilyException() {
    	super();
    }
	public GetFamilyException(String message) {
        super(message);
    }

	public GetFamilyException(Throwable throwable) {
		super(throwable);
	}

	public GetFamilyException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
