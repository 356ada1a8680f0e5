/*
 * Models an appointment as notes plus three nested parts: doctor, patient info and appointment
 * details. The JSON constructor parses each part from its own sub-object, and each part serializes
 * itself through its own getJsonObject. The no-argument constructor leaves them null, and
 * serialization skips null parts and null fields, so only values that were set appear in the
 * output. The outer getJsonObject merges the parts into the base item's JSON, drops a non-positive
 * id and always removes name.
 */
package com.lornetra.talriLia.my;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDataItem extends MyTalriliaDataItem {
	private String mNotes;
	private Doctor mDoctor;
	private PatientInfo mPatientInfo;
	private AppointmentDetails mAppointmentDetails;

	/**
	 * Leaves notes and all three nested parts null; callers fill them through the setters,
	 * otherwise they are left out of the JSON.
	 */
	public AppointmentDataItem() {
		super();

	}

	public AppointmentDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
		// A null default means an absent notes key leaves mNotes null, which getJsonObject then
		// omits rather than writing an empty value.
		mNotes = jsonObject.optString("notes", null);
		// optJSONObject returns null when the key is missing or not an object, and the nested
		// constructors call optString on it without a check. So the payload must contain doctor,
		// patient_info and appointment_details objects.
		JSONObject doctorJSON = jsonObject.optJSONObject("doctor");
		mDoctor = new Doctor(doctorJSON);
		JSONObject patientJSON = jsonObject.optJSONObject("patient_info");
		mPatientInfo = new PatientInfo(patientJSON);
		JSONObject detailsJSON = jsonObject.optJSONObject("appointment_details");
		mAppointmentDetails = new AppointmentDetails(detailsJSON);
	}

	@Override
	public JSONObject getJsonObject() throws JSONException {
		JSONObject jsonObject = super.getJsonObject();
		if (mNotes != null) {
			jsonObject.put("notes", mNotes);
		}
		if (mDoctor != null) {
			jsonObject.put("doctor", mDoctor.getJsonObject());
		}
		if (mPatientInfo != null) {
			jsonObject.put("patient_info", mPatientInfo.getJsonObject());
		}
		if (mAppointmentDetails != null) {
			jsonObject.put("appointment_details", mAppointmentDetails.getJsonObject());
		}
		// ID is 0 if new
		if (jsonObject.optInt("id") <= 0) {
			jsonObject.remove("id");
		}
		// name is never sent for appointments, even if the base object wrote it.
		jsonObject.remove("name");

		return jsonObject;
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String mNotes) {
		this.mNotes = mNotes;
	}

	public Doctor getDoctor() {
		return mDoctor;
	}

	public void setDoctor(Doctor mDoctor) {
		this.mDoctor = mDoctor;
	}

	public PatientInfo getPatientInfo() {
		return mPatientInfo;
	}

	public void setPatientInfo(PatientInfo mPatientInfo) {
		this.mPatientInfo = mPatientInfo;
	}

	public AppointmentDetails getAppointmentDetails() {
		return mAppointmentDetails;
	}

	public void setAppointmentDetails(AppointmentDetails mAppointmentDetails) {
		this.mAppointmentDetails = mAppointmentDetails;
	}

	/**
	 * Doctor fields map to name, _etag, phone_number, address and specialty; each stays null when
	 * absent in the JSON.
	 */
	public static class Doctor {
		private String mName;
		private String mEtag;
		private String mPhoneNumber;
		private String mAddress;
		private String mSpecialty;

		public Doctor(JSONObject jsonObject) {
			mName = jsonObject.optString("name", null);
			mEtag = jsonObject.optString("_etag", null);
			mPhoneNumber = jsonObject.optString("phone_number", null);
			mAddress = jsonObject.optString("address", null);
			mSpecialty = jsonObject.optString("specialty", null);
		}

		public Doctor() {

		}

		/**
		 * Builds a fresh object holding only the non-null fields, so an all-null Doctor serializes
		 * to an empty object.
		 */
		public JSONObject getJsonObject() throws JSONException {
			JSONObject doctorJSON = new JSONObject();
			if (mName != null) {
				doctorJSON.put("name", mName);
			}
			if (mEtag != null) {
				doctorJSON.put("_etag", mEtag);
			}
			if (mPhoneNumber != null) {
				doctorJSON.put("phone_number", mPhoneNumber);
			}
			if (mAddress != null) {
				doctorJSON.put("address", mAddress);
			}
			if (mSpecialty != null) {
				doctorJSON.put("specialty", mSpecialty);
			}
			return doctorJSON;

		}

		public String getName() {
			return mName;
		}

		public void setName(String mName) {
			this.mName = mName;
		}

		public String getEtag() {
			return mEtag;
		}

		public void setEtag(String mEtag) {
			this.mEtag = mEtag;
		}

		public String getPhoneNumber() {
			return mPhoneNumber;
		}

		public void setPhoneNumber(String mPhoneNumber) {
			this.mPhoneNumber = mPhoneNumber;
		}

		public String getAddress() {
			return mAddress;
		}

		public void setAddress(String mAddress) {
			this.mAddress = mAddress;
		}

		public String getSpecialty() {
			return mSpecialty;
		}

		public void setSpecialty(String mSpecialty) {
			this.mSpecialty = mSpecialty;
		}
	}
	/**
	 * Patient fields map to name and _etag; each is null when absent and omitted from the
	 * serialized object when null.
	 */
	public  static class PatientInfo {
		private String mName;
		private String mEtag;

		public PatientInfo() {

		}

		public PatientInfo(JSONObject jsonObject) {
			mName = jsonObject.optString("name", null);
			mEtag = jsonObject.optString("_etag", null);
		}

		public JSONObject getJsonObject() throws JSONException {
			JSONObject patientJSON = new JSONObject();

			if (mEtag != null) {
				patientJSON.put("_etag", mEtag);
			}
			if (mName != null) {
				patientJSON.put("name", mName);
			}
			return patientJSON;

		}

		public String getName() {
			return mName;
		}

		public void setName(String mName) {
			this.mName = mName;
		}

		public String getEtag() {
			return mEtag;
		}

		public void setEtag(String mEtag) {
			this.mEtag = mEtag;
		}
	}
	/**
	 * Details fields map to _etag, date_time and reason, following the same rule as Doctor: null
	 * when absent, omitted when null.
	 */
	public static class AppointmentDetails {
		private String mEtag;
		private String mDateTime;
		private String mReason;

		public AppointmentDetails() {

		}

		public AppointmentDetails(JSONObject jsonObject) {
			mEtag = jsonObject.optString("_etag", null);
			mDateTime = jsonObject.optString("date_time", null);
			mReason = jsonObject.optString("reason", null);
		}

		public JSONObject getJsonObject() throws JSONException {
			JSONObject detailsJSON = new JSONObject();
			if (mEtag != null) {
				detailsJSON.put("_etag", mEtag);
			}

			if (mDateTime != null) {
				detailsJSON.put("date_time", mDateTime);
			}

			if (mReason != null) {
				detailsJSON.put("reason", mReason);
			}
			return detailsJSON;

		}

		public String getEtag() {
			return mEtag;
		}

		public void setEtag(String mEtag) {
			this.mEtag = mEtag;
		}

		public String getDateTime() {
			return mDateTime;
		}

		public void setDateTime(String mDateTime) {
			this.mDateTime = mDateTime;
		}

		public String getReason() {
			return mReason;
		}

		public void setReason(String mReason) {
			this.mReason = mReason;
		}


	}



}
