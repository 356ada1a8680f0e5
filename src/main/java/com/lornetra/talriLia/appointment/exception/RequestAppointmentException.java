/*
 * Checked exception for a failed appointment request; it extends Exception directly, and its four
 * constructors forward their message or cause.
 */
package com.lornetra.talriLia.appointment.exception;

public class RequestAppointmentException extends Exception {
    private static final String TAG = RequestAppointmentException.class.getSimpleName();
	
    public RequestAppointmentException() {
    	super();
    }
	public RequestAppointmentException(String message) {
        super(message);
    }

	public RequestAppointmentException(Throwable throwable) {
		super(throwable);
	}

	public RequestAppointmentException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
