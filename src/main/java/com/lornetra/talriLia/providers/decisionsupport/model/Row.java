/*
 * Models one selectable choice in a decision-support section, read once from its JSON object:
 * display text, an icon key, recommendation fields, a care level, an optional nested Data object
 * and optional specialty ids. DecisionSupportSectionRowView draws it from the title, subtitle,
 * icon key and care level. When the row is tapped, DecisionSupportSectionView hands the whole Row
 * to the listener.
 */
package com.lornetra.talriLia.providers.decisionsupport.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Row {
	public Row(JSONObject obj) {
		// mData stays null when the row has no data object, so callers must check getData before
		// using it.
		JSONObject dataObj = obj.optJSONObject("data");
		if (dataObj!=null) {
			mData = new Data(dataObj);
		}
		mTitle = obj.optString("title", null);
		mIconServerId = obj.optString("icon_server_id", null);
		// A missing recommended flag reads as false, and a missing care_level reads as 0.
		mRecommended = obj.optBoolean("recommended");
		mRecommendedText = obj.optString("recommended_text", null);
		mSubtitle = obj.optString("subtitle", null);
		// Read from the native_webkit_url key, not from a key that matches the field name.
		mDecisionSupportUrl = obj.optString("native_webkit_url", null);
		mCareLevel = obj.optInt("care_level");
		// mMedicalSpecialtyIds stays null when the key is absent. An element that cannot be read
		// as an int leaves 0 at its index, so [3, "x", 5] becomes {3, 0, 5}.
		if (obj.has("medical_specialty_ids")) {
			JSONArray specialtyIdsArray = obj.optJSONArray("medical_specialty_ids");
			mMedicalSpecialtyIds = new int[specialtyIdsArray.length()];
			for (int i=0; i<specialtyIdsArray.length(); i++) {
				try {
					mMedicalSpecialtyIds[i] = specialtyIdsArray.getInt(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private Data mData;
	public Data getData() {
		return mData;
	}
	public void setData(Data data) {
		this.mData = data;
	}
	private String mTitle;
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	private String mIconServerId;
	public String getIconServerId() {
		return mIconServerId;
	}
	public void setIconServerId(String iconServerId) {
		this.mIconServerId = iconServerId;
	}
	private boolean mRecommended;
	public boolean isRecommended() {
		return mRecommended;
	}
	public void setRecommended(boolean recommended) {
		this.mRecommended = recommended;
	}
	private String mRecommendedText;
	public String getRecommendedText() {
		return mRecommendedText;
	}
	public void setRecommendedText(String recommendedText) {
		this.mRecommendedText = recommendedText;
	}
	private String mSubtitle;
	public String getSubtitle() {
		return mSubtitle;
	}
	public void setSubtitle(String subtitle) {
		this.mSubtitle = subtitle;
	}
	private String mDecisionSupportUrl;
	public String getDecisionSupportUrl() {
		return mDecisionSupportUrl;
	}
	public void setDecisionSupportUrl(String decisionSupportUrl) {
		this.mDecisionSupportUrl = decisionSupportUrl;
	}
	private int mCareLevel;
	public int getCareLevel() {
		return mCareLevel;
	}
	public void setCareLevel(int careLevel) {
		this.mCareLevel = careLevel;
	}
	private int[] mMedicalSpecialtyIds;
	public int[] getMedicalSpecialtyIds() {
		return mMedicalSpecialtyIds;
	}
	public void setMedicalSpecialtyIds(int[] medicalSpecialtyIds) {
		this.mMedicalSpecialtyIds = medicalSpecialtyIds;
	}

}
