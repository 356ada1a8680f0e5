/*
 * Checked exception for a password reset request that failed to submit; each of its four
 * constructors forwards its message or cause unchanged to Exception.
 */
package com.lornetra.talriLia.appointment.exception;

public class SubmitPasswordResetRequestException extends Exception {
    private static final String TAG = SubmitPasswordResetRequestException.class.getSimpleName();

    public SubmitPasswordResetRequestException() {
        super();
    }

	public SubmitPasswordResetRequestException(String message) {
        super(message);
    }

	public SubmitPasswordResetRequestException(Throwable throwable) {
		super(throwable);
	}

	public SubmitPasswordResetRequestException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
