/*
 * Converts a specialties search response into SpecialtyInfo objects in the constructor. It returns
 * an empty list when the response, its SearchSpecialtiesRes object or its providerSpecialties
 * array is missing.
 */
package com.pelbevio.mpelib.specialties;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialtiesParser {
	public static final String TAG = SpecialtiesParser.class.getSimpleName();

	
	private ArrayList<SpecialtyInfo> specialties;
	private Context context;
	
	/**
	 * Create a new SpecialtiesParser instance, parse the provided JSON data.
	 * 
	 * @param data The JSON data specifying one or more SpecialtyInfo objects.
	 */
	
	public SpecialtiesParser(Context context, JSONObject data){
		this.context = context;
		
		// The list is allocated first, so getSpecialties never returns null, whatever the input.
		specialties = new ArrayList<SpecialtyInfo>();
		
		if (data == null) {
			Log.e(TAG, "JSON response was null");
			return;
		}
		
		JSONObject parentObject = data.optJSONObject("SearchSpecialtiesRes");
		
		if( parentObject == null) {
			Log.e(TAG, "JSON object \"SearchSpecialtiesRes\" was null");
			return;
		}
		
		JSONArray specials = parentObject.optJSONArray("providerSpecialties");
		
		if( specials == null ) {
			Log.e(TAG, "JSON array \"specialties\" was null");
			return;
		}
		
		for(int i = 0; i < specials.length(); i++) {
			try {
				JSONObject pObject = (JSONObject) specials.get(i);
				if (pObject == null)
					continue;
				// Missing fields come back as empty strings from optString, so every object entry
				// yields a SpecialtyInfo, even when all three values are empty.
				String code = pObject.optString("code");
				String specialty = pObject.optString("specialtyType");
				String specialtyDescription = pObject.optString("specialtyName");
				SpecialtyInfo curSpecialty = new SpecialtyInfo(code,specialty,specialtyDescription);
				specialties.add(curSpecialty);

				
			} catch (JSONException e) {
				// A failing element is logged and skipped, and later elements are still parsed.
				Log.e(TAG, "JSONException: " + e);
			}
		}
		
	}
	
	public ArrayList<SpecialtyInfo> getSpecialties () {
		return specialties;
	}
		
}
