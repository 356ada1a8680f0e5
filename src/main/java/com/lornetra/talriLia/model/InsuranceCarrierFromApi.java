/*
 * Builds a carrier from a raw API JSONObject. The constructor reads the id and name, and turns
 * each entry of insurance_carrier_plans into a plan tied to this carrier's id. It also parses
 * narrow_network into NarrowNetworkCarrierData and copies the member_service instruction strings.
 * A caller can then pick a plan with setSelectedPlan; until then, getPlanName returns an empty
 * string. Equality compares only the integer id.
 */
package com.lornetra.talriLia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceCarrierFromApi {

	private int id;
	private String name;
	private ArrayList<InsurancePlanFromApi> mCarrierPlans;
	private NarrowNetworkCarrierData nncd;
	private String mMSInstructions;
	private String mMSCreateAccount;
	private InsurancePlanFromApi mSelectedPlan;

	/**
	 * Creates only the plan list, so id is 0, name is null, and the narrow-network and
	 * member-service fields stay null.
	 */
	public InsuranceCarrierFromApi() {
		mCarrierPlans = new ArrayList<InsurancePlanFromApi>();
	}

	public InsuranceCarrierFromApi(JSONObject rawInfo) {
		mCarrierPlans = new ArrayList<InsurancePlanFromApi>();
		// Missing keys fall back to 0 and an empty string, so an absent id or name does not throw.
		id = rawInfo.optInt("id", 0);
		name = rawInfo.optString("name", "");
		JSONArray carrierPlansObject = rawInfo.optJSONArray("insurance_carrier_plans");
		if (carrierPlansObject != null) {
			for (int i = 0; i < carrierPlansObject.length(); i++) {
				// If an entry is not a JSON object, getJSONObject throws. The exception is printed
				// and that entry is skipped, so one bad entry drops only its own plan and the loop
				// goes on.
				try {
					JSONObject plan = carrierPlansObject.getJSONObject(i);
					mCarrierPlans.add(new InsuranceCarrierPlanFromApi(plan, id));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		JSONObject rawNN = rawInfo.optJSONObject("narrow_network");
		if (rawNN != null) {
			nncd = new NarrowNetworkCarrierData(rawNN);
		}
		JSONObject rawMS = rawInfo.optJSONObject("member_service");
		if (rawMS != null) {
			mMSInstructions = rawMS.optString("instructions", "");
			// optString returns the literal text "null" when a key holds JSON null, so that text
			// is turned back into an empty string. When member_service is missing entirely, both
			// strings stay null rather than empty.
			if (mMSInstructions.compareTo("null") == 0) {
				mMSInstructions = "";
			}
			mMSCreateAccount = rawMS.optString("account_creation_instructions", "");
			if (mMSCreateAccount.compareTo("null") == 0) {
				mMSCreateAccount = "";
			}
		}
	}

	/**
	 * Picks the first plan whose id matches and returns it; an unknown id leaves the earlier selection as it was
	 * and returns null.
	 */
	public InsuranceCarrierPlanFromApi setSelectedPlan(int id) {
		for (int i = 0; i < mCarrierPlans.size(); i++) {
			if (mCarrierPlans.get(i).getId() == id) {
				mSelectedPlan = mCarrierPlans.get(i);
				return (InsuranceCarrierPlanFromApi) mSelectedPlan;
			}
		}
		return null;
	}

	public static InsuranceCarrierFromApi fromJson(JSONObject json) {
		InsuranceCarrierFromApi toReturn = new InsuranceCarrierFromApi(json);
		return toReturn;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<InsurancePlanFromApi> getCarrierPlans() {
		return mCarrierPlans;
	}

	public InsuranceCarrierPlanFromApi getSelectedPLan() {
		return (InsuranceCarrierPlanFromApi) mSelectedPlan;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlanName() {
		return mSelectedPlan != null ? mSelectedPlan.getName() : "";
	}

	public NarrowNetworkCarrierData getNarrowNetwork() {
		return nncd;
	}

	public String getMSInstructions() {
		return mMSInstructions;
	}

	public String getMSCreateAccount() {
		return mMSCreateAccount;
	}

	@Override
	public boolean equals(Object o) {
		return equals((InsuranceCarrierFromApi) o);
	}

	public boolean equals(InsuranceCarrierFromApi another) {
		return getId() == another.getId();
	}

	@Override
	public String toString() {
		return this != null ? this.getName() : null;
	}
}
