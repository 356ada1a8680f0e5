/*
 * Extends the base item with a url kept under the JSON key "url". A missing key leaves it null.
 */
package com.lornetra.talriLia.my;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved link to a health records portal: its name and address.
 */
public class PortalDataItem extends MyTalriliaDataItem {
	private String mUrl;

	public PortalDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
		mUrl = jsonObject.optString("url", null);
	}

	public PortalDataItem() {
		super();
	}

	@Override
	public JSONObject getJsonObject() throws JSONException {
		JSONObject jsonObject = super.getJsonObject();
		jsonObject.put("url", mUrl);
		// optInt gives 0 for an absent id, so the written JSON carries an id only when it is
		// positive, e.g. an id of 0 is removed.
		if (jsonObject.optInt("id") <= 0) {
			jsonObject.remove("id");
		}
		return jsonObject;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
