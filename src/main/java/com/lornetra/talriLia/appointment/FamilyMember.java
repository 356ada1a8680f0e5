/*
 * Maps a family member between the server's JSON and the form fields posted back. fromJson reads
 * the object nested under family_member, turns JSON nulls into Java nulls and records the family
 * id in a new PatientFamily. toPostMap rebuilds the family_member[...] keys, leaving out a null
 * birth date and a zero id.
 */
package com.lornetra.talriLia.appointment;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMember extends TalriliaUser {
    private static final String TAG = FamilyMember.class.getSimpleName();
	public static FamilyMember fromJson (JSONObject json) throws JSONException, ParseException {
		FamilyMember m = new FamilyMember();
		JSONObject memberJson= json.getJSONObject("family_member");
		try {
			// A JSON null skips parsing and leaves the birth date null.
			m.mDateOfBirth = memberJson.isNull("date_of_birth") ? null : DATE_FORMAT.parse(memberJson.getString("date_of_birth"));
		}
		catch (Exception e) {
			// anything that doesn't look like a date will be set to the current time
			m.mDateOfBirth = new Date();
		}
		m.mEmail = memberJson.isNull("email") ? null : memberJson.getString("email") ;
		m.mFirstName = memberJson.isNull("first_name") ? null : memberJson.getString("first_name") ;
		m.mId = memberJson.getLong("id");
		m.mLastName = memberJson.isNull("last_name") ? null : memberJson.getString("last_name") ;
		m.mPhone = memberJson.isNull("mobile_phone") ? null : memberJson.getString("mobile_phone") ;
		// Both an empty value and the literal text null become an empty string, so mPhone is never
		// null after this.
		if(TextUtils.isEmpty(m.mPhone) || "null".equalsIgnoreCase(m.mPhone)){
			m.mPhone = "";
		}
		m.mSex = memberJson.isNull("gender") ? null :  memberJson.getString("gender") ;
		m.mFamily = new PatientFamily();
		m.mFamily.mId = memberJson.getLong("family_id");
		// Keeps the outer wrapper object, not the nested family_member object.
		m.mOriginalJson = json;
        return m;
	}
	
	@Override
	public String toString() {
		return String.format("%s %s", this.mFirstName, this.mLastName);
	}
	
	/**
	 * Returns No Name only when both names are null. When just one is null, %s prints it as the
	 * word null.
	 */
	public String getName(){
		return this.mFirstName == null  && this.mLastName == null ? "No Name" :
			String.format("%s %s", this.mFirstName, this.mLastName);
	}

	@Override
	public Map<String, String> toPostMap() {
		Map<String, String> result = new HashMap<String, String>();
		if(mDateOfBirth != null){
			result.put("family_member[date_of_birth]", DATE_FORMAT.format(mDateOfBirth));
		}
		result.put("family_member[gender]", mSex);
		result.put("family_member[first_name]", mFirstName);
		result.put("family_member[last_name]", mLastName);
		result.put("family_member[mobile_phone]", mPhone);
		// An id of 0, the default for a member not read from JSON, is left out of the map.
		if(mId != 0){
			result.put("family_member[id]", String.valueOf(mId));
		}
		return result;
	}
}
