/*
 * Read-only contact record of program name, phone and address, taken from the constructor
 * arguments or from the programName, phone and address JSON keys. Absent keys are read as empty
 * strings.
 */
package com.lornetra.talriLia.my;

import org.json.JSONObject;

public class ContactDataItem extends MyTalriliaDataItem {
	private String mProgramName;
	private String mPhone;
	private String mAddress;

	public ContactDataItem(String programName, String phone, String address) {
		super();
		mProgramName = programName;
		mPhone = phone;
		mAddress = address;
	}

	public ContactDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
		mProgramName = jsonObject.optString("programName");
		mPhone = jsonObject.optString("phone");
		mAddress = jsonObject.optString("address");
	}

	public String getProgramName() {
		return mProgramName;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getAddress() {
		return mAddress;
	}


}
