/*
 * Describes the current device as a data item whose id is a string. On serialization it stamps the
 * platform as "android: <manufacturer>, <model>" and replaces the base id with the string id; a
 * null string id removes the id key.
 */
package com.lornetra.talriLia.my;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDeviceDataItem extends MyTalriliaDataItem{

	private String mStringId;
	public MyDeviceDataItem() {
		super();
	}
	public MyDeviceDataItem(JSONObject json, String id) {
		super(json, id);
		mStringId = json.optString("id", null);
	}
	
	public JSONObject getJsonObject() throws JSONException {
		JSONObject json = super.getJsonObject();
		json.put("platform", "android: "+android.os.Build.MANUFACTURER + ", " + android.os.Build.MODEL);
		json.put("id", this.getDeviceId());
		return json;
	}
	
	public MyDeviceDataItem(String string_id)
	{
		mStringId = string_id;
	}
	
	public String getDeviceId(){
		return mStringId;
	}
	
	public void setDeviceId(String str)
	{
		mStringId = str;
	}
	
	
}
