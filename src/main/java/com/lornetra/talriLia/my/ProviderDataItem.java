/*
 * Provider record that round-trips through JSON. The constructor reads each field with null for a
 * missing key, and getJsonObject writes back only the non-null fields on top of the parent's
 * object.
 */
package com.lornetra.talriLia.my;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider entry that adds specialty, phone, address and notes to the fields handled by
 * MyTalriliaDataItem.
 */
public class ProviderDataItem extends MyTalriliaDataItem {
	private String mSpecialty;
	private String mPhone;
	private String mAddrtess;
	private String mNotes;
	public ProviderDataItem(){
		super();
	}

	/**
	 * The parent constructor runs first; then setName is given the "name" value, or null when that
	 * key is missing, so it replaces any name the parent set.
	 */
	public ProviderDataItem(JSONObject jsonObject,String name) {
		super(jsonObject, name);
		setName(jsonObject.optString("name", null));
        mSpecialty=jsonObject.optString("specialty", null);   
        mPhone=jsonObject.optString("phone", null);   
        mAddrtess=jsonObject.optString("address", null);   
        mNotes=jsonObject.optString("notes", null);   
	}

	@Override
	public JSONObject getJsonObject() throws JSONException {
		JSONObject jsonObject = super.getJsonObject();
		if (mSpecialty != null) {
			jsonObject.put("specialty", mSpecialty);
		}
		if (mPhone != null) {
			jsonObject.put("phone", mPhone);
		}
		if (mAddrtess != null) {
			jsonObject.put("address", mAddrtess);
		}
		if (mNotes != null) {
			jsonObject.put("notes", mNotes);
		}
		// optInt yields 0 when "id" is absent or not numeric, so an entry with id 0 or a negative
		// id is written with no "id" key at all.
		if (jsonObject.optInt("id") <= 0) {
			jsonObject.remove("id");
		}
		return jsonObject;
	}
	public String getSpecialty() {
		return mSpecialty;
	}
	public void setSpecialty(String mSpecialty) {
		this.mSpecialty = mSpecialty;
	}
	public String getPhone() {
		return mPhone;
	}
	public void setPhone(String mPhone) {
		this.mPhone = mPhone;
	}
	public String getAddrtess() {
		return mAddrtess;
	}
	public void setAddrtess(String mAddrtess) {
		this.mAddrtess = mAddrtess;
	}
	public String getNotes() {
		return mNotes;
	}
	public void setNotes(String mNotes) {
		this.mNotes = mNotes;
	}
	
	/**
	 * Uses the name as the text form of the entry.
	 */
	@Override
	public String toString(){
		return getName();
	}

	/**
	 * Returns the specialty, the same value as getSpecialty.
	 */
	public String getSubstring() {
		return mSpecialty;
	}

}
