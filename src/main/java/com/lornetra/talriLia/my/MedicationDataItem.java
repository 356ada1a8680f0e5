/*
 * Represents a medication entry: a list of dosages, plus notes, the prescribing doctor and a date.
 * It is parsed from a JSON object and serialized back on top of the base item's JSON. Dosage
 * objects convert themselves to and from JSON, and getJsonObject nests them in a "dosages" array.
 * The dosage list stays null until JSON supplies one or addDosage is first called.
 */
package com.lornetra.talriLia.my;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicationDataItem extends MyTalriliaDataItem {
	private List<Dosage> mDosages;
	private String mNotes;
	private String mDoctor;
	private String mDate;
	
	/**
	 * When "dosages" is missing or not an array, the list stays null, so getDosages can return
	 * null. Array elements that are not objects are logged and skipped, keeping the rest; for
	 * example, [{...}, 5, {...}] yields two dosages.
	 */
	public MedicationDataItem(JSONObject json, String id) {
		super(json, id);
				
		JSONArray dosagesArray = json.optJSONArray("dosages");
		if (dosagesArray != null){
			mDosages = new ArrayList<Dosage>();
			for (int i = 0; i< dosagesArray.length(); i++){
				try {
					JSONObject dosageJson = dosagesArray.getJSONObject(i);
					Dosage dosage = new Dosage(dosageJson);
					mDosages.add(dosage);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		this.mNotes = json.optString("item_note", "");
		// Doctor and date fall back to optString's default, "" for a missing key, while notes use
		// an explicit "".
		this.mDoctor = json.optString("medication_doctor");
		this.mDate = json.optString("medication_date");

	}

	public List<Dosage> getDosages() {
		return mDosages;
	}
	
	/**
	 * Leaves every field null. getJsonObject then omits item_note, medication_doctor and
	 * medication_date, because putting null removes a key.
	 */
	public MedicationDataItem()
	{
		
	}
	/**
	 * Creates the list on first use, so dosages can be added to an item that was built without
	 * JSON.
	 */
	public void addDosage(String amount, int doseTypeId, int methodTypeId, String frequency){
		if (mDosages==null){
			mDosages = new ArrayList<MedicationDataItem.Dosage>();
		}
		Dosage dosage = new Dosage();
		dosage.mAmount = amount;
		dosage.mDoseTypeId = doseTypeId;
		dosage.mMethodTypeId = methodTypeId;
		dosage.mFrequency = frequency;
		
		mDosages.add(dosage);
	}
	
	public static class Dosage{
		private String mAmount;
		private int mDoseTypeId;
		private int mMethodTypeId;
		private String mFrequency;
		
		/**
		 * Missing type ids read as 0. getJsonObject treats 0 as unset and leaves it out, so a
		 * round trip keeps those ids absent.
		 */
		public Dosage(JSONObject json){
			this.mAmount = json.optString("amount");
			this.mDoseTypeId = json.optInt("dose_type_id");
			this.mMethodTypeId = json.optInt("method_type_id");
			this.mFrequency = json.optString("frequency");
		}
		
		public JSONObject getJsonObject() throws JSONException{
			JSONObject json = new JSONObject();
			json.put("amount", this.mAmount);
			if (this.mDoseTypeId > 0){//only send a positive type id
				json.put("dose_type_id", this.mDoseTypeId);
			}
			if (this.mMethodTypeId > 0){//only send a positive type id
				json.put("method_type_id", this.mMethodTypeId);
			}
			json.put("frequency", this.mFrequency);
			return json;
		}
        public Dosage()
        {
        	
        }
		public String getAmount() {
			return mAmount;
		}
		public void setAmount(String amount) {
			this.mAmount = amount;
		}
		
		public int getDoseTypeId() {
			return mDoseTypeId;
		}
		public void setDoseTypeId(int doseTypeId) {
			this.mDoseTypeId = doseTypeId;
		}
		
		public int getMethodTypeId() {
			return mMethodTypeId;
		}
		public void setMethodTypeId(int methodTypeId) {
			this.mMethodTypeId = methodTypeId;
		}
		
		public String getFrequency() {
			return mFrequency;
		}
		public void setFrequency(String frequency) {
			this.mFrequency = frequency;
		}
		
	}
	
	@Override
	public JSONObject getJsonObject() throws JSONException {
		JSONObject json = super.getJsonObject();
		JSONArray dosagesArray = new JSONArray();
		// The array is attached before it is filled; JSONObject stores the reference, so the later
		// puts still appear in the output. An item with no dosages still sends an empty array.
		json.put("dosages", dosagesArray);
		if (mDosages!=null){
			for(Dosage dosage: mDosages){
				dosagesArray.put(dosage.getJsonObject());
			}
		}
		
		json.put("item_note", this.mNotes);
		json.put("medication_doctor", this.mDoctor);
		json.put("medication_date", this.mDate);
		if (json.optInt("id") <= 0){//drop a missing or non-positive id
			json.remove("id");
		}
		return json;
	}

	public String getNotes() {
		return this.mNotes;
	}

	public void setNotes(String notes) {
		this.mNotes = notes;
	}

	public String getDoctor() {
		return this.mDoctor;
	}

	public void setDoctor(String doctor) {
		this.mDoctor = doctor;
	}

	public String getDate() {
		return this.mDate;
	}

	public void setDate(String date) {
		this.mDate = date;
	}
}
