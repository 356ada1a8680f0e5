/*
 * Checked exception for a failed appointment update; it extends Exception directly, and its four
 * constructors forward their arguments.
 */
package com.lornetra.talriLia.appointment.exception;

public class UpdateAppointmentException extends Exception {
    private static final String TAG = UpdateAppointmentException.class.getSimpleName();
	
    public UpdateAppointmentException() {
    	super();
    }
	public UpdateAppointmentException(String message) {
        super(message);
    }

	public UpdateAppointmentException(Throwable throwable) {
		super(throwable);
	}

	public UpdateAppointmentException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
