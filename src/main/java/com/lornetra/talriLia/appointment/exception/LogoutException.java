/*
 * Checked exception for a failed logout; each of its four constructors forwards its message or
 * cause to Exception.
 */
package com.lornetra.talriLia.appointment.exception;

public class LogoutException extends Exception {
    private static final String TAG = LogoutException.class.getSimpleName();
	
    public LogoutException() {
    	super();
    }
	public LogoutException(String message) {
        super(message);
    }

	public LogoutException(Throwable throwable) {
		super(throwable);
	}

	public LogoutException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
