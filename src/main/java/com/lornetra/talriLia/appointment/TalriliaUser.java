/*
 * Builds an app user from server JSON or a session object and turns it back into a form map for
 * posting. fromTalriliaUserSession serializes the session with Gson and feeds the result to
 * fromJson. fromJson reads the user object and its nested family_member object, then hands that
 * same user object to FamilyMember.fromJson to create the first family member. toPostMap sends
 * both talrilia_user[...] and family_member[...] keys, and isDataComplete checks that name, sex,
 * phone and birth date are set.
 */
package com.lornetra.talriLia.appointment;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lornetra.talriLia.common.util.PostMappable;
import com.talrilia.auth.models.talriLiaUserSession;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalriliaUser implements PostMappable {
	
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final String TAG = TalriliaUser.class.getSimpleName();
	public Date mDateOfBirth;
	public String mEmail;
	public String mFirstName;
	public long mId;
	public String mLastName;
	public String mPhone;
	public String mSex;
	public long mUserId;
	
	public PatientFamily mFamily;
	public String mPassword;
	/**
	 * Whole JSON object the user was parsed from; toJson returns it and toString prefers it.
	 */
	protected JSONObject mOriginalJson;

    public static TalriliaUser fromTalriliaUserSession (talriLiaUserSession session) throws JSONException, ParseException {
        // The lower-case-with-underscores policy makes camelCase field names come out as
        // snake_case keys, for example firstName as first_name, so they can line up with the keys
        // fromJson reads.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        String jsonStr = gson.toJson(session);
        JSONObject json = new JSONObject(jsonStr);
        return TalriliaUser.fromJson(json);
    }

	/**
	 * Accepts the user object under either "user" or "talrilia_user"; if neither exists the second
	 * lookup throws.
	 */
	public static TalriliaUser fromJson (JSONObject json) throws JSONException, ParseException {
		TalriliaUser u = new TalriliaUser();
        JSONObject userJson;
        try {
            userJson = json.getJSONObject("user");
        } catch (JSONException e) {
            // try the other JSON structure
            userJson = json.getJSONObject("talrilia_user");
        }

		try {
			// A missing date_of_birth key also throws here and is caught, so mDateOfBirth is never
			// null after fromJson.
			u.mDateOfBirth = DATE_FORMAT.parse(userJson.getString("date_of_birth"));
		}
		catch (Exception e) {
			// anything that doesn't look like a date will be set to the current time
			u.mDateOfBirth = new Date();
		}

		// email and id are required and throw when absent. The name, phone and gender fields fall
		// back to an empty string through optString.
		u.mEmail = userJson.getString("email");
		u.mFirstName = userJson.optString("first_name");
		u.mLastName = userJson.optString("last_name");
		u.mPhone = userJson.optString("mobile_phone");
		u.mSex = userJson.optString("gender");
		u.mUserId = userJson.getLong("id");
		u.mFamily = new PatientFamily();
		// A missing family_member object throws. Its family_id becomes the family id and its id
		// becomes this user's mId, while the top-level id goes to mUserId.
		u.mFamily.mId = userJson.getJSONObject("family_member").getLong("family_id");
		u.mId = userJson.getJSONObject("family_member").getLong("id");
		// FamilyMember.fromJson reads the same family_member object, so the first family member
		// repeats this user's own details.
		u.mFamily.mMembers.add(FamilyMember.fromJson(userJson));
		u.mOriginalJson = json;
		return u;
	}

	@Override
	public Map<String, String> toPostMap() {
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("appt", "0");
		extra.put("accept_terms", "1");
		extra.put("family_member[gender]", mSex);
		extra.put("family_member[mobile_phone]", mPhone);
		extra.put("force", "0");
		if(mDateOfBirth != null){
			extra.put("talrilia_user[date_of_birth]", DATE_FORMAT.format(mDateOfBirth));
		}
		extra.put("talrilia_user[email]", mEmail);
		extra.put("talrilia_user[gender]", mSex);
		extra.put("talrilia_user[first_name]", mFirstName);
		extra.put("talrilia_user[last_name]", mLastName);
		extra.put("talrilia_user[mobile_phone]", mPhone);
		extra.put("talrilia_user[password]", mPassword);
		extra.put("talrilia_user[password_confirmation]", mPassword);
		extra.put("talrilia_user[password_confirmation]", mPassword);
		extra.put("user_type", "client");
		return extra;
	}
	
	@Override
	public String toString() {
		return mOriginalJson != null ? mOriginalJson.toString() : 
                String.format("%s %s <%s> %s", mFirstName, mLastName, mEmail, mDateOfBirth);
	}
	
	public JSONObject toJson(){
		return mOriginalJson;
	}
	
	/**
	 * Email is not checked, and an empty string from optString counts as missing.
	 */
	public boolean isDataComplete(){
		return mFirstName != null && mFirstName.length() != 0 
				&& mLastName != null && mLastName.length() != 0
				&& mSex != null && mSex.length() != 0
				&& mPhone != null && mPhone.length() != 0
				&& mDateOfBirth != null;
	}
}
