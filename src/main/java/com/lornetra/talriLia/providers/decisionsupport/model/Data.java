/*
 * Holds the nested data object of a row: an int id plus category, type and filter strings, read
 * once in the constructor and changeable by setters afterwards.
 */
package com.lornetra.talriLia.providers.decisionsupport.model;

import org.json.JSONObject;

public class Data {
	public Data(JSONObject obj) {
		// A missing id becomes 0, and missing strings become null instead of an empty string
		// because null is passed as the fallback.
		mId = obj.optInt("id");
		mCategory = obj.optString("category", null);
		mType = obj.optString("type", null);
		mFilterOn = obj.optString("filter_on", null);
	}
	private int mId;
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	private String mCategory;
	public String getCategory() {
		return mCategory;
	}
	public void setCategory(String category) {
		this.mCategory = category;
	}
	private String mType;
	public String getType() {
		return mType;
	}
	public void setType(String type) {
		this.mType = type;
	}
	private String mFilterOn;
	public String getFilterOn() {
		return mFilterOn;
	}
	public void setFilterOn(String filterOn) {
		this.mFilterOn = filterOn;
	}
}
