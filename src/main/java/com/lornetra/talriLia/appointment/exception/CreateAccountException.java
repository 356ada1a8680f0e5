/*
 * Checked exception for a failed account creation; each of its four constructors passes its
 * message or cause to Exception.
 */
package com.lornetra.talriLia.appointment.exception;

public class CreateAccountException extends Exception {
    private static final String TAG = CreateAccountException.class.getSimpleName();
	
    public CreateAccountException() {
    	super();
    }
	public CreateAccountException(String message) {
        super(message);
    }

	public CreateAccountException(Throwable throwable) {
		super(throwable);
	}

	public CreateAccountException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
