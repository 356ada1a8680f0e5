/*
 * Joins the message field of each object in an error array into one newline-separated string.
 */
package com.lornetra.talriLia.my;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorMessageDataItem extends MyTalriliaDataItem {
	private String mMessage;

	public ErrorMessageDataItem(JSONArray jsonArray, String name) {
		super(jsonArray, name);
		mMessage = "";
		for (int i=0; i<jsonArray.length(); i++){
			try {
				// Entries that aren't objects or lack message are printed and skipped; trim then
				// removes the trailing newline, so messages A and B give "A\nB".
				JSONObject errorJsonObject = jsonArray.getJSONObject(i);
				mMessage += errorJsonObject.getString("message") +"\n";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mMessage = mMessage.trim();
	}

	public ErrorMessageDataItem() {
		super();
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}
}
