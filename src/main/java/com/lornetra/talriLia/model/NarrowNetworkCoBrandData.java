/*
 * Parses a co-brand configuration JSON object into flags, labels, telemedicine details, optional
 * popup texts, member service data and per-category narrow network settings. All parsing happens
 * in the JSON constructor; the instance is then read through getters, and the no-argument
 * constructor leaves every field at its default. The narrow_network object drives two things: its
 * presence sets the narrow network flag, and its medical_facility_categories map is what the
 * category lookups consult. Those lookups take an integer id and find its entry under the id's
 * decimal string.
 */
package com.lornetra.talriLia.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NarrowNetworkCoBrandData {

	private String mLogo;
	private int mId;
	private boolean mNarrowNetwork;
	private boolean mDecisionSupportCostOrdering;
	private boolean mDecisionSupportPopup;
	private boolean mEmployerClinics;
	private boolean mNarrowNetworkPopup;
	private boolean mMpe;
	private JSONObject mMedicalFacilityCategories;
	private String mMpeDescription;
	private MemberServiceData mMemberService;
	private boolean mMemberServicesFlag;
	private String mTelemedicineLogo;
	private String mTelemedicineName;
	private String mTelemedicineLabel;
	private String mTelemedicinePhoneNumber;
	private String mTelemedicineWebsite;
	private String mTelemedicineDetails;
	private boolean mCollectMemberIdGroupNumber;
	private boolean mAdviceLines;
	private String mAdviceLinesLabel;
    private EdPopup mEdPopup;
    private OonPopup mOonPopup;

    public NarrowNetworkCoBrandData() {
	}

	/**
	 * json must not be null, since it is logged through toString before any field is read. Absent
	 * keys give 0 for the id, false for flags and empty strings for texts.
	 */
	public NarrowNetworkCoBrandData(JSONObject json) {
		Log.d(NarrowNetworkCoBrandData.class.getSimpleName(), json.toString());
		mId = json.optInt("id");

		mDecisionSupportCostOrdering = json.optBoolean("decision_support_cost_ordering");
		mDecisionSupportPopup = json.optBoolean("decision_support_pop_up");
		mAdviceLines = json.optBoolean("has_advice_lines");
		mEmployerClinics = json.optBoolean("employer_clinics");
		mNarrowNetworkPopup = json.optBoolean("narrow_network_popup");
		mLogo = json.optString("logo");
		mMpe = json.optBoolean("mpe", false);
		mMpeDescription = json.optString("mpe_description");

		mTelemedicineLogo = json.optString("telemedicine_logo");
		mTelemedicineName = json.optString("telemedicine_name");
		mTelemedicineLabel = json.optString("telemedicine_label");

		mTelemedicinePhoneNumber = json.optString("telemedicine_phone");
		mTelemedicineWebsite = json.optString("telemedicine_website");
		mTelemedicineDetails = json.optString("telemedicine_copy");

		mAdviceLinesLabel = json.optString("advice_lines_label");
        // Each popup is built only when its key holds a JSON object. Otherwise the field stays
        // null, and callers of getEdPopup must handle null.
        JSONObject edPopup = json.optJSONObject("ed_custom_popup");
        if (edPopup != null) {
            mEdPopup = new EdPopup(edPopup);
        }
        JSONObject oonPopup = json.optJSONObject("oon_custom_popup");
        if (oonPopup != null) {
            mOonPopup = new OonPopup(oonPopup);
        }
        // Without an insurance_carrier object, mMemberService stays null and mMemberServicesFlag
        // stays false.
        JSONObject carrier = json.optJSONObject("insurance_carrier");
        if (carrier != null){
            
            // A missing member_service key passes null to MemberServiceData, which then keeps its
            // name null. A present object gives a name that is at least an empty string, so the
            // flag below turns true whenever member_service is an object.
            mMemberService = new MemberServiceData(carrier.optJSONObject("member_service"));
            if (mMemberService != null && mMemberService.getName() != null && mMemberService.getName() != null) {
                mMemberServicesFlag = true;
            } else {
                mMemberServicesFlag = false;
            }
        }
        JSONObject narrowNetwork = json.optJSONObject("narrow_network");

		// The object's presence alone sets the narrow network flag, even if it holds no
		// categories. mMedicalFacilityCategories may then still be null, and the category lookups
		// check for that.
		if (narrowNetwork!= null) {
			mNarrowNetwork = true;
			mCollectMemberIdGroupNumber = narrowNetwork.optBoolean("collect_member_id_group_number");
			mMedicalFacilityCategories = narrowNetwork.optJSONObject("medical_facility_categories");
		} else {
			mNarrowNetwork = false;
		}

	}
	/**
	 * Lists the flags, id and logo in one line for logging.
	 */
	@Override
	public String toString() {
		return "mCollectMemberIdGroupNumber: " + mCollectMemberIdGroupNumber + ", mId: " + mId +
				", mDecisionSupportCostOrdering: " + mDecisionSupportCostOrdering +
				", mDecisionSupportPopup: " + mDecisionSupportPopup +
				", mAdviceLines: " + mAdviceLines +
				", mEmployerClinics: " + mEmployerClinics +
				", mNarrowNetwork: " + mNarrowNetwork +
				", mNarrowNetworkPopup: " + mNarrowNetworkPopup +
				", mMemberServices: " + mMemberServicesFlag +
				", mLogo: " + mLogo +
				", collectMemberIdGroupNumber: " + mCollectMemberIdGroupNumber;
	}


	public String getLogo() {
		return mLogo;
	}

	public int getId() {
		return mId;
	}

	public boolean isNarrowNetwork() {
		return mNarrowNetwork;
	}

	public boolean isMemberServices() {
		return mMemberServicesFlag;
	}

	/**
	 * Returns the value of the mpe key, or false when it was absent.
	 */
	public boolean supportsMemberPaymentEstimator() {
		return mMpe;
	}

	public boolean isCollectingMemberIdGroupNumber() {
		return mCollectMemberIdGroupNumber;
	}
	public boolean isDecisionSupportPopup() { return mDecisionSupportPopup; }

    public EdPopup getEdPopup() { return mEdPopup; }

	public boolean hasOnsiteClinics() { return mEmployerClinics; }

	/**
	 * Yields false when narrow network is off, the id is -1, or the category map or its entry for
	 * this id is absent.
	 */
	public boolean isNarrowNetworkCategoryEnabled(int categoryId) {
		if ((!mNarrowNetwork) || categoryId == -1) {
			return false;
		}
		// The map is keyed by decimal strings, so categoryId 42 is looked up as "42". An entry
		// that lacks narrow_network_enabled also yields false.
		JSONObject m = mMedicalFacilityCategories == null ? null : mMedicalFacilityCategories.optJSONObject(""+categoryId);
		return m != null && m.optBoolean("narrow_network_enabled");
	}

	/**
	 * Returns null when narrow network is off or categoryId is -1, and an empty string when the
	 * category map or the id's entry is absent. Otherwise it returns the entry's
	 * disclaimer_link_text, which is empty if that key is missing. Callers must therefore tell a
	 * null result apart from an empty one.
	 */
	public String getDisclaimerLinkText(int categoryId){
		if ((!mNarrowNetwork) || categoryId == -1) {
			return null;
		}
		JSONObject m = mMedicalFacilityCategories == null ? null : mMedicalFacilityCategories.optJSONObject(""+categoryId);
		return m == null ? "" : m.optString("disclaimer_link_text");
	}

	/**
	 * Has the same three outcomes as getDisclaimerLinkText, but reads the entry's disclaimer key.
	 */
	public String getDisclaimerBodyText(int categoryId){
		if ((!mNarrowNetwork) || categoryId == -1) {
			return null;
		}
		JSONObject m = mMedicalFacilityCategories == null ? null : mMedicalFacilityCategories.optJSONObject(""+categoryId);
		return m == null ? "" : m.optString("disclaimer");
	}

	/**
	 * Returns null both when no insurance_carrier was parsed and when the member_service object
	 * was absent, so a non-null result always has a name.
	 */
	public MemberServiceData getMemberService() {
		if (mMemberService == null || mMemberService.getName() == null) {
			return null;
		}
		return mMemberService;
	}

	public String getMpeDescription() {
		return mMpeDescription;
	}

	public String getTelemedicineLogo() {
		return mTelemedicineLogo;
	}

	public String getTelemedicinePhoneNumber() {
		return mTelemedicinePhoneNumber;
	}

	public String getTelemedicineWebsite() {
		return mTelemedicineWebsite;
	}

	public String getTelemedicineDetails() {
		return mTelemedicineDetails;
	}
	public String getTelemedicineName() {
		return mTelemedicineName;
	}

	public String getTelemedicineLabel() {
		return mTelemedicineLabel;
	}

	public String getAdviceLinesLabel(){
		return  mAdviceLinesLabel;
	}
    /**
     * Holds the texts and type of the popup parsed from ed_custom_popup; setters let callers
     * replace each value after parsing.
     */
    public static class EdPopup {
        private String mLinkTextDivert;
        private String mLinkTextContinue;
        private String mText;
        private String mType;
        private int mTypeId;
        private String mTitle;
        /**
         * Keys are read in order with getString and getInt, which throw on a missing key. The
         * exception is caught, so values before the missing key are kept and the rest stay null or
         * 0. For example, a missing type_id leaves mTypeId at 0 and mTitle null.
         */
        public EdPopup (JSONObject json) {
            try {
                mLinkTextDivert = json.getString("link_text_divert");
                mLinkTextContinue = json.getString("link_text_continue");
                mText = json.getString("text");
                mType = json.getString("type");
                mTypeId = json.getInt("type_id");
                mTitle = json.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getLinkTextDivert() {
            return mLinkTextDivert;
        }

        public void setLinkTextDivert(String mLinkTextDivert) {
            this.mLinkTextDivert = mLinkTextDivert;
        }

        public String getLinkTextContinue() {
            return mLinkTextContinue;
        }

        public void setLinkTextContinue(String mLinkTextContinue) {
            this.mLinkTextContinue = mLinkTextContinue;
        }

        public String getText() {
            return mText;
        }

        public void setText(String mText) {
            this.mText = mText;
        }

        public String getType() {
            return mType;
        }

        public void setType(String mType) {
            this.mType = mType;
        }

        public int getTypeId() {
            return mTypeId;
        }

        public void setTypeId(int mTypeId) {
            this.mTypeId = mTypeId;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String mTitle) {
            this.mTitle = mTitle;
        }
    }

    /**
     * Holds the three texts of the popup parsed from oon_custom_popup.
     */
    public static class OonPopup {
        private String mLinkTextDivert;
        private String mLinkTextContinue;
        private String mText;
        /**
         * Fills partially in the same way as EdPopup: a missing text key leaves mText null while
         * both link texts are kept.
         */
        public OonPopup (JSONObject json) {
            try {
                mLinkTextDivert = json.getString("link_text_divert");
                mLinkTextContinue = json.getString("link_text_continue");
                mText = json.getString("text");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getLinkTextDivert() {
            return mLinkTextDivert;
        }

        public void setLinkTextDivert(String mLinkTextDivert) {
            this.mLinkTextDivert = mLinkTextDivert;
        }

        public String getLinkTextContinue() {
            return mLinkTextContinue;
        }

        public void setLinkTextContinue(String mLinkTextContinue) {
            this.mLinkTextContinue = mLinkTextContinue;
        }

        public String getText() {
            return mText;
        }

        public void setText(String mText) {
            this.mText = mText;
        }

    }

}
