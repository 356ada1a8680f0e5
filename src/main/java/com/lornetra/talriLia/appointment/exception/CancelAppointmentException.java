/*
 * Checked exception for a failed appointment cancellation; each of its four constructors passes
 * its message or cause straight to Exception.
 */
package com.lornetra.talriLia.appointment.exception;

public class CancelAppointmentException extends Exception {
    private static final String TAG = CancelAppointmentException.class.getSimpleName();
	
    public CancelAppointmentException() {
    	super();
    }
	public CancelAppointmentException(String message) {
        super(message);
    }

	public CancelAppointmentException(Throwable throwable) {
		super(throwable);
	}

	public CancelAppointmentException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
