/*
 * Holds one allergy entry's notes, reaction and date as strings. They are read from the JSON keys
 * notes, reaction and date_time, and written back under the same keys on top of the base item's
 * JSON.
 */
package com.lornetra.talriLia.my;

import org.json.JSONException;
import org.json.JSONObject;

public class AllergyDataItem extends MyTalriliaDataItem {
	private String mNotes;
	private String mReaction;
	private String mDate;

	public AllergyDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
		// Missing keys default to empty strings, so these fields are never null right after this
		// constructor.
		mNotes = jsonObject.optString("notes", "");
		mReaction = jsonObject.optString("reaction", "");
		mDate = jsonObject.optString("date_time", "");
	}

	@Override
	public JSONObject getJsonObject() throws JSONException {
		JSONObject jsonObject = super.getJsonObject();
		jsonObject.put("notes", mNotes);
		jsonObject.put("reaction", mReaction);
		jsonObject.put("date_time", mDate);
		// The id key is removed whatever its value, unlike the other item types, which drop only a
		// non-positive id.
		jsonObject.remove("id");
		return jsonObject;
	}

	public AllergyDataItem() {
		super();
		mNotes = "";
		mReaction = "";
		mDate = "";
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String mNotes) {
		this.mNotes = mNotes;
	}

	public String getReaction() {
		return mReaction;
	}

	public void setReaction(String mReaction) {
		this.mReaction = mReaction;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String mDate) {
		this.mDate = mDate;
	}
}
