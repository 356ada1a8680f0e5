/*
 * A family-member item that keeps its member number; when built from JSON, the number is also the
 * item key.
 */
package com.lornetra.talriLia.my;

import org.json.JSONObject;

/**
 * A member of the insurer account's family: the name and the member number the id cards and
 * claims are filed under (the item's key in the family members document).
 */
public class FamilyMemberDataItem extends MyTalriliaDataItem {
	private String mNumber;

	public FamilyMemberDataItem(String name, String number) {
		// This leaves the item key null, so updates by key fail until insertDataItem gives it one.
		super();
		setName(name);
		mNumber = number;
	}

	public FamilyMemberDataItem(JSONObject jsonObject, String number) {
		super(jsonObject, number);
		mNumber = number;
	}

	public String getNumber() {
		return mNumber;
	}
}
