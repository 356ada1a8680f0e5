/*
 * Adds notes, doctor and date, stored as plain strings under item_note, procedure_doctor and
 * procedure_date and never parsed. Missing keys and the no-argument constructor both give empty
 * strings.
 */
package com.lornetra.talriLia.my;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved procedure with the user's notes, doctor and date.
 */
public class ProcedureDataItem extends MyTalriliaDataItem {
	private String mNotes;
	private String mDoctor;
	private String mDate;

	public ProcedureDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
		mNotes = jsonObject.optString("item_note", "");
		mDoctor = jsonObject.optString("procedure_doctor", "");
		mDate = jsonObject.optString("procedure_date", "");
	}

	public ProcedureDataItem() {
		super();
		mNotes = "";
		mDoctor = "";
		mDate = "";
	}

	@Override
	public JSONObject getJsonObject() throws JSONException {
		JSONObject jsonObject = super.getJsonObject();
		jsonObject.put("item_note", mNotes);
		jsonObject.put("procedure_doctor", mDoctor);
		jsonObject.put("procedure_date", mDate);
		// Same id rule as the other items: an id of zero or less, or an absent one (optInt gives
		// 0), is left out of the JSON.
		if (jsonObject.optInt("id") <= 0) {
			jsonObject.remove("id");
		}
		return jsonObject;
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String notes) {
		mNotes = notes;
	}

	public String getDoctor() {
		return mDoctor;
	}

	public void setDoctor(String doctor) {
		mDoctor = doctor;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}
}
