/*
 * Models an insurance carrier with an id, name, type, premium and approved flags, and a server
 * sort order. Instances come either from one of the constructors or from fromJson, which reads a
 * JSONObject. Identity rests on the id alone: equals compares ids and hashCode is derived from the
 * id, so sets and maps treat two carriers with the same id as one. Natural ordering instead goes
 * by name and is case-sensitive. compareToIgnoreCase gives a case-insensitive comparison.
 */
package com.lornetra.talriLia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceCarrier implements Comparable<InsuranceCarrier> {
	private int mSortOrder;
	private static final String TAG = InsuranceCarrier.class.getSimpleName();
	private boolean mPremium;
	private boolean mApproved;
	private long mId;
	private String mName;
	private String mType;

	public InsuranceCarrier() {

	}

	public InsuranceCarrier(long id, String name) {
		this.mId = id;
		this.mName = name;
	}

	public InsuranceCarrier(long id, String name, String type) {
		this.mId = id;
		this.mName = name;
		this.mType = type;
	}

    public InsuranceCarrier(long id, String name, String type, boolean premium) {
        this.mId = id;
        this.mName = name;
        this.mType = type;
        this.mPremium = premium;
    }


	public InsuranceCarrier(long id, String name, String type, boolean premium, boolean approved) {
		this.mId = id;
		this.mName = name;
		this.mType = type;
		this.mPremium = premium;
		this.mApproved = approved;
	}

	@Override
	public int compareTo(InsuranceCarrier another) {
		// String.compareTo sorts upper-case letters before lower-case ones, so a carrier named
		// "Zeta" comes before one named "alpha".
		return getName().compareTo(another.getName());
	}

	public int compareToIgnoreCase(InsuranceCarrier another) {
		return getName().compareToIgnoreCase(another.getName());
	}

	@Override
	public boolean equals(Object o) {
		return equals((InsuranceCarrier) o);
	}

	public boolean equals(InsuranceCarrier another) {
		return getId() == another.getId();
	}

	public static InsuranceCarrier fromJson(JSONObject json) throws JSONException {
		InsuranceCarrier toReturn = new InsuranceCarrier();
		toReturn.setId(json.getLong("id"));
		toReturn.setName(json.getString("name"));
		toReturn.setType(json.optString("specialty_type", "medical"));
		toReturn.setPremium(json.optBoolean("specialty_type", false));
		toReturn.setPremium(json.optBoolean("approved", true));
		// No setter exists for the sort order, so the parsed value is written straight into the
		// field.
		toReturn.mSortOrder = json.optInt("sort_order", 0);

		return toReturn;
	}

	/** The server's display rank (0 when it gives none); the carrier list puts higher ranks first. */
	public int getSortOrder() {
		return mSortOrder;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	@Override
	public int hashCode() {
		// Casting the long id keeps only its low 32 bits, so ids that differ by a multiple of 2^32
		// share a hash. Equal ids always hash alike, which matches equals.
		return (int) getId();
	}

	public void setId(long id) {
		this.mId = id;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public void setPremium(boolean premium) {
		mPremium = premium;
	}

	public boolean isPremium() {
		return mPremium;
	}
	public boolean isApproved() {
		return mApproved;
	}
	@Override
	public String toString() {
		return this != null ? this.getName() : null;
	}

	public enum CARRIER_ADDITIONAL_FEATURES {
		MEMBER_ID, GROUP_NUMBER, INSURANCE_CARD_IMAGE
	}

}
