/*
 * Adds no state of its own; each constructor passes straight to the matching Exception
 * constructor, so getMessage and getCause behave exactly as for Exception.
 */
package com.lornetra.talriLia.appointment.exception;

/**
 * Thrown when logging in to an account fails; wraps a message, a cause or both.
 */
public class LoginException extends Exception {
    private static final String TAG = LoginException.class.getSimpleName();

    public LoginException() {
    	super();
    }
	public LoginException(String message) {
        super(message);
    }

	public LoginException(Throwable throwable) {
		super(throwable);
	}

	public LoginException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
