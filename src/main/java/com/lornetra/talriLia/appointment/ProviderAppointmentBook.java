/*
 * Pairs an appointment book id with an address string ready for display.
 */
package com.lornetra.talriLia.appointment;

public class ProviderAppointmentBook {
	@SuppressWarnings("unused")
	private static final String TAG = ProviderAppointmentBook.class.getSimpleName();

    public long mId;
    public String mDisplayAddress;
}
