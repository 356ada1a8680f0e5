/*
 * Failure while loading an appointment book; because it extends TalriliaNetworkException, handlers
 * for that type also catch it, and its four constructors forward to it.
 */
package com.lornetra.talriLia.appointment.exception;

public class GetAppointmentBookException extends TalriliaNetworkException {
    @SuppressWarnings("unused")
	private static final String TAG = GetAppointmentBookException.class.getSimpleName();
	
    public GetAppointmentBookException() {
    	super();
    }
	public GetAppointmentBookException(String message) {
        super(message);
    }

	public GetAppointmentBookException(Throwable throwable) {
		super(throwable);
	}

	public GetAppointmentBookException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
