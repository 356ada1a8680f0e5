/*
 * Reads zip and percent_complete from the JSON but writes back only zip. A missing zip gives null
 * and a missing percentage gives 0.
 */
package com.lornetra.talriLia.my;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "my-profile" item of a family member: what the profile adds to the appointment account's
 * member (the zip code), and how complete the server counts the profile.
 */
public class ProfileDataItem extends MyTalriliaDataItem {
	private String mZip;
	private double mPercentComplete;

	public ProfileDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
		mZip = jsonObject.optString("zip", null);
		// Stays 0 for items made with the no-argument constructor.
		mPercentComplete = jsonObject.optDouble("percent_complete", 0);
	}

	public ProfileDataItem() {
		super();
	}

	@Override
	public JSONObject getJsonObject() throws JSONException {
		JSONObject jsonObject = super.getJsonObject();
		jsonObject.put("zip", mZip);
		// Drops an id of zero or less, so only a positive id is sent.
		if (jsonObject.optInt("id") <= 0) {
			jsonObject.remove("id");
		}
		return jsonObject;
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String zip) {
		mZip = zip;
	}

	/**
	 * There is no setter; the value comes only from the JSON constructor.
	 */
	public double getPercentComplete() {
		return mPercentComplete;
	}
}
