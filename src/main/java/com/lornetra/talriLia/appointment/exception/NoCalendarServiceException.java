/*
 * Checked exception raised when no calendar service can be reached; each of its four constructors
 * forwards its arguments to Exception.
 */
package com.lornetra.talriLia.appointment.exception;

public class NoCalendarServiceException extends Exception {
    private static final String TAG = NoCalendarServiceException.class.getSimpleName();
	
    public NoCalendarServiceException() {
    	super();
    }
	public NoCalendarServiceException(String message) {
        super(message);
    }

	public NoCalendarServiceException(Throwable throwable) {
		super(throwable);
	}

	public NoCalendarServiceException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
