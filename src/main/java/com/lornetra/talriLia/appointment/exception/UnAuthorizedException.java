/*
 * Checked exception for a rejected authorization; each of its four constructors forwards its
 * message or cause to Exception.
 */
package com.lornetra.talriLia.appointment.exception;

public class UnAuthorizedException extends Exception {
    private static final String TAG = UnAuthorizedException.class.getSimpleName();
	
    public UnAuthorizedException() {
    	super();
    }
	public UnAuthorizedException(String message) {
        super(message);
    }

	public UnAuthorizedException(Throwable throwable) {
		super(throwable);
	}

	public UnAuthorizedException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
