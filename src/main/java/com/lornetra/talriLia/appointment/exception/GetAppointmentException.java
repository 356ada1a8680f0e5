/*
 * Checked exception whose four constructors (empty, message, cause, message and cause) each hand
 * their arguments to the superclass unchanged.
 */
package com.lornetra.talriLia.appointment.exception;

/**
 * Failure loading a single appointment; extends Exception directly, not TalriliaNetworkException.
 */
public class GetAppointmentException extends Exception {
    @SuppressWarnings("unused")
    private static final String TAG = GetAppointmentException.class.getSimpleName();

    public GetAppointmentException() {
    	super();
    }
	public GetAppointmentException(String message) {
        super(message);
    }

	public GetAppointmentException(Throwable throwable) {
		super(throwable);
	}

	public GetAppointmentException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
