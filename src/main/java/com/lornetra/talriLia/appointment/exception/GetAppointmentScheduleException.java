/*
 * Checked exception for a failed appointment schedule load; it extends Exception directly, so
 * TalriliaNetworkException handlers do not catch it.
 */
package com.lornetra.talriLia.appointment.exception;

public class GetAppointmentScheduleException extends Exception {
    private static final String TAG = GetAppointmentScheduleException.class.getSimpleName();
	
    public GetAppointmentScheduleException() {
    	super();
    }
	public GetAppointmentScheduleException(String message) {
        super(message);
    }

	public GetAppointmentScheduleException(Throwable throwable) {
		super(throwable);
	}

	public GetAppointmentScheduleException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
