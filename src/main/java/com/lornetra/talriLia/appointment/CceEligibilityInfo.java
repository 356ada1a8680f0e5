/*
 * Holds the name, date of birth and member id used for an eligibility lookup, together with the
 * time and outcome of the last check and two numeric ids, as a mutable bean. Each field has its
 * own getter and setter, with no validation or derived values.
 */
package com.lornetra.talriLia.appointment;

/**
 * Represent info related to a user's CCE Eligibility
 *
 */
public class CceEligibilityInfo {

    private String mFirstName;
    private String mLastName;
    private String mDob;
    private String mMemberId;
    /**
     * Stays zero until setLastChecked is called; no time unit is enforced here.
     */
    private long   mLastChecked;
    /**
     * Starts as an empty string rather than null, so getLastResult returns "" until a result is
     * set, while the other string fields stay null until their setters run.
     */
    private String   mLastResult   = "";
    private long   mProviderId;
    private long   mCarrierId;


    /**
     * Leaves every other field at its Java default, so callers fill the object through the
     * setters.
     */
    public CceEligibilityInfo() {
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getDob() {
        return mDob;
    }

    public String getMemberId() {
        return mMemberId;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setDob(String dob) {
        mDob = dob;
    }

    public void setMemberId(String memberId) {
        mMemberId = memberId;
    }

    public long getLastChecked() {
        return mLastChecked;
    }

    public void setLastChecked(long lastChecked) {
        mLastChecked = lastChecked;
    }

    public String getLastResult() {
        return mLastResult;
    }

    public void setLastResult(String lastResult) {
        mLastResult = lastResult;
    }

    public long getProviderId() {
        return mProviderId;
    }

    public void setProviderId(long providerId) {
        mProviderId = providerId;
    }

    public long getCarrierId() {
        return mCarrierId;
    }

    public void setCarrierId(long carrierId) {
        mCarrierId = carrierId;
    }
}
