/*
 * Checked exception whose four constructors (empty, message, cause, message and cause) pass their
 * arguments unchanged to TalriliaNetworkException, the parent it shares with the family
 * exceptions.
 */
package com.lornetra.talriLia.appointment.exception;

/**
 * Failure loading insurance carriers and plans; caught by TalriliaNetworkException handlers.
 */
public class GetInsuranceException extends TalriliaNetworkException {
    @SuppressWarnings("unused")
    private static final String TAG = GetInsuranceException.class.getSimpleName();

    public GetInsuranceException() {
    	super();
    }
	public GetInsuranceException(String message) {
        super(message);
    }

	public GetInsuranceException(Throwable throwable) {
		super(throwable);
	}

	public GetInsuranceException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
