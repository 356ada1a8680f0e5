/*
 * Builds a family of patients with their appointments from a server JSON reply, and keeps that
 * appointment list current as appointments are cancelled or changed. fromJson parses the members
 * first and the appointments second, then links each appointment to the member object with the
 * same id, so members and appointments share instances. cancelAppointment and replaceAppointment
 * match entries by appointment id and edit mAppointments in place. The post map is always empty.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.common.util.PostMappable;
import com.lornetra.talriLia.db.DBHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientFamily implements PostMappable {
	@SuppressWarnings("unused")
	private static final String TAG = PatientFamily.class.getSimpleName();
	
	/**
	 * Shared pattern for member birth dates: a four-digit year, a two-digit month and a two-digit
	 * day, separated by hyphens.
	 */
	protected static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
    public long mId;
    /**
     * Filled by fromJson and changed by cancelAppointment and replaceAppointment; the constructor
     * starts both lists empty.
     */
    public List<Appointment> mAppointments;
    public List<FamilyMember> mMembers;
    
    public PatientFamily() {
    	mAppointments = new ArrayList<Appointment>();
    	mMembers = new ArrayList<FamilyMember>();
    }
    
    /**
     * Requires a "family" object with "id" and "family_members"; if either is missing, a
     * JSONException is thrown. Member fields that are absent or JSON null become null, and a
     * missing member id becomes 0.
     */
    public static PatientFamily fromJson(JSONObject jsonObject, DBHelper dbHelper) throws JSONException, ParseException {
    	PatientFamily patientFamily = new PatientFamily();

    	JSONObject json = jsonObject.getJSONObject("family");
    	patientFamily.mId = json.getLong("id");
    	JSONArray jsonFamilyMembers = json.getJSONArray("family_members");
    	
    	for(int i=0; i<jsonFamilyMembers.length(); i++){
    		JSONObject jsonFamilyMember = jsonFamilyMembers.getJSONObject(i);
    		FamilyMember familyMember = new FamilyMember();

            try {
                // A null or absent birth date stays null; only a birth date that is present but
                // unparsable reaches the catch below.
                familyMember.mDateOfBirth = jsonFamilyMember.isNull("date_of_birth") ? null : DATE_FORMAT.parse(jsonFamilyMember.getString("date_of_birth"));
            } catch (Exception e) {
                // An unreadable birth date falls back to the current date
                familyMember.mDateOfBirth = new Date();
            }

            familyMember.mEmail = jsonFamilyMember.isNull("email") ? null : jsonFamilyMember.getString("email");
            familyMember.mFirstName = jsonFamilyMember.isNull("first_name") ? null : jsonFamilyMember.getString("first_name");
            familyMember.mLastName = jsonFamilyMember.isNull("last_name") ? null : jsonFamilyMember.getString("last_name");
            familyMember.mPhone = jsonFamilyMember.isNull("mobile_phone") ? null : jsonFamilyMember.getString("mobile_phone");
            familyMember.mSex = jsonFamilyMember.isNull("gender") ? null : jsonFamilyMember.getString("gender");
            familyMember.mId = jsonFamilyMember.isNull("id") ? 0 : jsonFamilyMember.getLong("id");

    		familyMember.mFamily = patientFamily;
    		// The raw member object is kept alongside the parsed fields.
    		familyMember.mOriginalJson = jsonFamilyMember;
    		patientFamily.mMembers.add(familyMember);
    	}
    	
    	// Appointments are optional; without the key, the list stays empty.
    	if(json.has("appointments")){
    		JSONArray jsonAppointments = json.getJSONArray("appointments");
    		for(int i=0; i<jsonAppointments.length(); i++){
    			Appointment appointment = Appointment.fromJson(jsonAppointments.getJSONObject(i), dbHelper);
    			// Appointment.fromJson may return null; such entries are dropped rather than
    			// added.
    			if(appointment == null) continue;

    			// Swaps the appointment's member for the family's own object with the same id, so
    			// a change to a member is seen through its appointments. If no member matches, the
    			// appointment keeps the member it was parsed with. The members are parsed first
    			// because this lookup needs them.
    			for (FamilyMember familyMember : patientFamily.mMembers) {
    				if(familyMember.mId == appointment.mFamilyMember.mId){
    					appointment.mFamilyMember = familyMember;
    					break;
    				}
    			}
    			patientFamily.mAppointments.add(appointment);
    		}
    	}
    	
    	return patientFamily;
    }
    
	/**
	 * Drops the cached appointment with the same id.
	 */
	public void cancelAppointment(Appointment appointment) {
		// Only the first entry with a matching id is removed; with no match, the list is left
		// unchanged.
		for (int i = 0; i < mAppointments.size(); i++) {
			if (mAppointments.get(i).mId == appointment.mId) {
				mAppointments.remove(i);
				return;
			}
		}
	}

	/**
	 * Puts the appointment in place of the cached one with the same id, or adds it.
	 */
	public void replaceAppointment(Appointment appointment) {
		for (int i = 0; i < mAppointments.size(); i++) {
			if (mAppointments.get(i).mId == appointment.mId) {
				mAppointments.set(i, appointment);
				return;
			}
		}
		// No entry shares the id, so the appointment is appended at the end.
		mAppointments.add(appointment);
	}

	@Override
	public Map<String, String> toPostMap() {
		// Returns a new empty map on each call, so posting a family sends no fields.
		return new HashMap<String, String>();
	}
}
