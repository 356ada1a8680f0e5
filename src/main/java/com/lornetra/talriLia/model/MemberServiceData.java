/*
 * Holds the text and links of a carrier's member service, read once from a JSON object and carried
 * between Android components as a Parcelable. The JSON constructor fills nine fields. The two
 * instruction texts with NN in their names are never read from JSON; they arrive only through
 * their setters or a parcel. writeToParcel and readFromParcel move all eleven fields in one fixed
 * order, and CREATOR relies on that order to rebuild an instance.
 */
package com.lornetra.talriLia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberServiceData implements Parcelable {
	private static final long serialVersionUID = 1L;

	private String mName;
	private String mUrl;
	private String mDisclaimer;
	private String mAlmostDone;
	private String mCarrierLogo;
	private String mInstructions;
	private String mInstructionFromNN;
	private String mMSCreateAccountFromNN;
	private String mCreateAccountText;
    private String mAuthFirstBox;
    private String mAuthSecondBox;

	/**
	 * A null json leaves every field null. Otherwise optString turns each missing key into an
	 * empty string, so every text field except the two auth boxes is non-null after parsing.
	 */
	public MemberServiceData(JSONObject json) {
		if (json != null) {
			Log.e("Member Service", "JSON: " + json);
			mName = json.optString("name");
			mUrl = json.optString("url");
			mDisclaimer = json.optString("disclaimer");
			mAlmostDone = json.optString("almost_done");
			mCarrierLogo = json.optString("logo", "");
			mInstructions = json.optString("instructions");
			mCreateAccountText = json.optString("create_account_text");
            JSONArray ms = json.optJSONArray("member_service_auth_fields");
            if (ms != null && ms.length() > 0) {
                try {
                    // Only the first two entries of the array are read. With a single entry, index
                    // 1 throws JSONException after the first name is already stored; the exception
                    // is caught, so the second box stays null.
                    mAuthFirstBox = ms.getJSONObject(0).getString("name");
                    mAuthSecondBox = ms.getJSONObject(1).getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
		}
	}

	public MemberServiceData(Parcel p) {
		readFromParcel(p);
	}

	public String getName() {
		return mName;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getCreateAccountText() {
		return mCreateAccountText;
	}

	public String getDisclaimer() {
		return mDisclaimer;
	}

	public String getInstructions() {
		return mInstructions;
	}

	public String getAlmostDone() {
        // Treats a stored literal "null" text the same as a missing value and returns an empty
        // string instead.
        if (mAlmostDone == null || mAlmostDone.compareTo("null") == 0) {
            return "";
        }
		return mAlmostDone;
	}

    public String getFirstBox(){
        return mAuthFirstBox;
    }

    public String getSecondBox(){
        return mAuthSecondBox;
    }

	public String getCarrierLogo() {
		return mCarrierLogo;
	}

	public String getInstructionsFromNN() {
		return mInstructionFromNN;
	}

	public void setInstructionsFromNN(String instructions) {
		mInstructionFromNN = instructions;
	}
	public String getCreateAccountInstructionsFromNN() {
		return mMSCreateAccountFromNN;
	}

	public void setCreateAccountInstructionsFromNN(String instructions) {
		mMSCreateAccountFromNN = instructions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mUrl);
		dest.writeString(mDisclaimer);
		dest.writeString(mInstructions);
		dest.writeString(mInstructionFromNN);
		dest.writeString(mMSCreateAccountFromNN);
		dest.writeString(mCreateAccountText);
		dest.writeString(mAlmostDone);
        dest.writeString(mAuthFirstBox);
        dest.writeString(mAuthSecondBox);
        dest.writeString(mCarrierLogo);
	}

	private void readFromParcel(Parcel p) {
		mName = p.readString();
		mUrl = p.readString();
		mDisclaimer = p.readString();
		mInstructions = p.readString();
		mInstructionFromNN = p.readString();
		mMSCreateAccountFromNN = p.readString();
		mCreateAccountText = p.readString();
		mAlmostDone = p.readString();
        mAuthFirstBox = p.readString();
        mAuthSecondBox = p.readString();
        mCarrierLogo = p.readString();
	}

	public static final Parcelable.Creator CREATOR = new MemberServiceDataCreator();
}
