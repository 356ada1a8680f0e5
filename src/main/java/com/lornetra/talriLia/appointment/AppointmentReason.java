/*
 * Holds one selectable appointment reason: its id, name, default length and which patients it
 * applies to.
 */
package com.lornetra.talriLia.appointment;

public class AppointmentReason {
    private static final String TAG = AppointmentReason.class.getSimpleName();
	public enum PATIENT_STATUS {NEW, EXISTING, NEW_AND_EXISTING};
	public int mId;
	public String mName;
	public int mDefaultLength;
	public PATIENT_STATUS mStatus;
	
	public AppointmentReason(int id, String name, int defaultLength, PATIENT_STATUS status) {
		mId = id;
		mName = name;
		mDefaultLength = defaultLength;
		// A null status widens to NEW_AND_EXISTING, so mStatus is never null after construction.
		mStatus = status == null ? PATIENT_STATUS.NEW_AND_EXISTING : status;
	}
	
	@Override
	public String toString() {
		return mName;
	}
}
