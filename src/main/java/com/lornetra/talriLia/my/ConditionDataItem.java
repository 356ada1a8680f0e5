/*
 * Holds a condition's note, doctor and date as strings mapped to item_note, disease_doctor and
 * disease_date. These are added on top of the base item's JSON when serialized.
 */
package com.lornetra.talriLia.my;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionDataItem extends MyTalriliaDataItem {
	private String mNotes;
	private String mDoctor;
	private String mDate;

	public ConditionDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
		// Absent keys become empty strings, so a parsed, unchanged condition serializes all three
		// keys.
		mNotes = jsonObject.optString("item_note", "");
		mDoctor = jsonObject.optString("disease_doctor", "");
		mDate = jsonObject.optString("disease_date", "");
	}

	@Override
	public JSONObject getJsonObject() throws JSONException {
		JSONObject jsonObject = super.getJsonObject();
		jsonObject.put("item_note", mNotes);
		jsonObject.put("disease_doctor", mDoctor);
		jsonObject.put("disease_date", mDate);
		// ID is 0 if new
		if (jsonObject.optInt("id") <= 0) {
			jsonObject.remove("id");
		}
		return jsonObject;
	}

	public ConditionDataItem() {
		super();
		mNotes = "";
		mDoctor = "";
		mDate = "";
	}

	public String getmNotes() {
		return mNotes;
	}

	public void setmNotes(String mNotes) {
		this.mNotes = mNotes;
	}

	public String getmDoctor() {
		return mDoctor;
	}

	public void setmDoctor(String mDoctor) {
		this.mDoctor = mDoctor;
	}

	public String getmDate() {
		return mDate;
	}

	public void setmDate(String mDate) {
		this.mDate = mDate;
	}
}
