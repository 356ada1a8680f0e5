/*
 * Represents a message participant by an optional name, a direct address and a family member id.
 * Instances come from JSON objects, from "Name <address>" strings or from explicit values.
 * getDisplayString prefers a non-empty name and falls back to the address, and equality, hashing
 * and toString all go through it.
 */
package com.lornetra.talriLia.connect;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CIUser {

	private String mName;
	private String mDirectAddress;
	private String mFamilyMemberId;

	/**
	 * Array entries may be JSON objects or plain address strings; an entry that throws is logged
	 * and left out of the result.
	 */
	public static List<CIUser> fromJsonArray(JSONArray array) {
		List<CIUser> users = new ArrayList<CIUser>();
		for (int i = 0; i < array.length(); i++) {
			CIUser user;
			try {
				if(array.get(i) instanceof JSONObject){
					JSONObject jsonuser = array.getJSONObject(i);
					user = new CIUser(jsonuser);
				}else{
					String addr = array.getString(i);
					user = new CIUser(addr);
				}
				users.add(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return users;
	}

	public CIUser(JSONObject jsonuser) {
		if(jsonuser != null){
			// The null fallback keeps missing keys null, so getCompositeString omits the name when
			// it is absent.
			mName = jsonuser.optString("name", null);
			mDirectAddress = jsonuser.optString("direct_address", null);
			mFamilyMemberId = jsonuser.optString("family_member_id", null);
		}
	}
	
	public CIUser() {
		
	}
	
	public String getDirectAddress() {
		return mDirectAddress;
	}

	public void setDirectAddress(String directAddress) {
		mDirectAddress = directAddress;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
		
	public String getDisplayString(){
		if(!TextUtils.isEmpty(mName)){
			return mName;
		}
		return mDirectAddress;
	}
	
	/**
	 * Reverses the string constructor: name "Desk" and address "x" give "Desk <x>", which parses
	 * back to the same pair.
	 */
	public String getCompositeString(){
		if(mName != null){
			return mName + " <" + mDirectAddress + ">";
		}
		return "<" + mDirectAddress + ">"; 
	}

	@Override
	public String toString() {
		return getDisplayString();
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof CIUser){
			return equals((CIUser)o);
		}
		return super.equals(o);
	}
	
	/**
	 * Users are equal when their display strings match, so two users with the same name but
	 * different addresses compare equal. This throws if the display string is null. hashCode is
	 * derived from the display string to match.
	 */
	private boolean equals(CIUser user){
		return getDisplayString().equals(user.getDisplayString());
	}

	@Override
	public int hashCode() {
		String display = getDisplayString();
		return display == null ? 0 : display.hashCode();
	}

	public CIUser(String addr) {
		// For "Front Desk <x>" the lazy first group takes "Front Desk" and the greedy second group
		// runs to the last ">". Without " <", the second pattern reads "<x>" as address x with no
		// name, and any other text is used whole as the address.
		Pattern p1 = Pattern.compile("(.*?) <(.*)>");
		Matcher m1 = p1.matcher(addr);
		if(m1.find()){
			mName = m1.group(1);
			mDirectAddress = m1.group(2);
		}else{
			Pattern p2 = Pattern.compile("<(.*)>");
			Matcher m2 = p2.matcher(addr);
			if(m2.find()){
				mDirectAddress = m2.group(1);
			}else
				mDirectAddress = addr;
		}
	}
	
	public CIUser(String addr, String name){
		mDirectAddress = addr;
		mName = name;
	}

	public String getFamilyMemberId() {
		return mFamilyMemberId;
	}

	public void setFamilyMemberId(String familyMemberId) {
		mFamilyMemberId = familyMemberId;
	}

	
}
