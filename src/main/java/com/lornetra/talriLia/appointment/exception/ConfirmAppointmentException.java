/*
 * Checked exception for a failed appointment confirmation; it extends Exception directly, and its
 * four constructors forward their message or cause.
 */
package com.lornetra.talriLia.appointment.exception;

public class ConfirmAppointmentException extends Exception {
    private static final String TAG = ConfirmAppointmentException.class.getSimpleName();
	
    public ConfirmAppointmentException() {
    	super();
    }
	public ConfirmAppointmentException(String message) {
        super(message);
    }

	public ConfirmAppointmentException(Throwable throwable) {
		super(throwable);
	}

	public ConfirmAppointmentException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
