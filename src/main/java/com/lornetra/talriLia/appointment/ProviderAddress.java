/*
 * Holds one provider location, with its address split over five numbered lines.
 */
package com.lornetra.talriLia.appointment;

public class ProviderAddress {
	@SuppressWarnings("unused")
	private static final String TAG = ProviderAddress.class.getSimpleName();
	
	public long mId;
	public String mName;
	public String mLine1;
	public String mLine2;
	public String mLine3;
	public String mLine4;
	public String mLine5;
	public String mCountry;
	public String mPhoneNumber;

	@Override
	public String toString() {
		return String.format("%s\n%s, %s %s", mLine1, mLine3, mLine4, mLine5);
	}
}
