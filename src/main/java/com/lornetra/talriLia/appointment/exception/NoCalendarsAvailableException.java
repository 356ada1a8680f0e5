/*
 * Checked exception for the case where no calendar is available; each of its four constructors
 * forwards its message or cause to Exception.
 */
package com.lornetra.talriLia.appointment.exception;

public class NoCalendarsAvailableException extends Exception {
    private static final String TAG = NoCalendarsAvailableException.class.getSimpleName();
	
    public NoCalendarsAvailableException() {
    	super();
    }
	public NoCalendarsAvailableException(String message) {
        super(message);
    }

	public NoCalendarsAvailableException(Throwable throwable) {
		super(throwable);
	}

	public NoCalendarsAvailableException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
