/*
 * Checked exception signalling that an operation has not finished; its four constructors forward
 * to Exception.
 */
package com.lornetra.talriLia.appointment.exception;

public class NotFinishedException extends Exception {
    private static final String TAG = NotFinishedException.class.getSimpleName();
	
    public NotFinishedException() {
    	super();
    }
	public NotFinishedException(String message) {
        super(message);
    }

	public NotFinishedException(Throwable throwable) {
		super(throwable);
	}

	public NotFinishedException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
