/*
 * Holds the outcome of an eligibility check and derives an eligible flag from the result text at
 * the moment that text is set.
 */
package com.lornetra.talriLia.appointment;

/**
 * Stores details of a user's CCE status
 *
 */
public class CceResultData {

    private int mId;
    /**
     * Empty string until setCode runs, unlike the session key and result text, which start null.
     */
    private String mCode = "";
    private String mSessionKey;
    private String mRecentCheckResult;
    /**
     * Changed only by setRecentCheckResult, and only from false to true.
     */
    private boolean mIsEligible = false;



    public int getId() {
        return mId;
    }

    public String getCode() {
        return mCode;
    }

    public String getRecentCheckResult() {
        return mRecentCheckResult;
    }

    public String getSessionKey() {
        return mSessionKey;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public void setRecentCheckResult(String recentCheckResult) {
        mRecentCheckResult = recentCheckResult;
        // The match ignores case, so "ELIGIBLE" sets the flag. Any other text leaves the flag as
        // it was, so an earlier true stays true. A null argument throws NullPointerException here,
        // after the field has already been assigned.
        if(recentCheckResult.equalsIgnoreCase("eligible")) {
            mIsEligible = true;
        }
    }

    public boolean isEligible(){
        return mIsEligible;
    }
}
