/*
 * Read-only pair of username and password, given directly or read from the username and password
 * JSON keys. Absent keys become empty strings.
 */
package com.lornetra.talriLia.my;

import org.json.JSONObject;

public class CredentialsDataItem extends MyTalriliaDataItem {
	private String mUsername;
	private String mPassword;

	public CredentialsDataItem(String userName, String password) {
		super();
		mUsername = userName;
		mPassword = password;
	}

	public CredentialsDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
		mUsername = jsonObject.optString("username");
		mPassword = jsonObject.optString("password");
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}
}
