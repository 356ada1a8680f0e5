/*
 * Parses the sections array of a decision_support object into Section models, keeping the server's
 * order.
 */
package com.lornetra.talriLia.providers.decisionsupport.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecisionSupport {
	public DecisionSupport(JSONObject obj) {
		try {
			// If sections is missing, the exception is printed and mSections stays null; if
			// element i is not an object, the list keeps only the sections before i.
			JSONArray sectionsJson = obj.getJSONArray("sections");
			mSections = new ArrayList<Section>();
			for (int i=0; i<sectionsJson.length(); i++) {
				Section section = new Section(sectionsJson.getJSONObject(i));
				mSections.add(section);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private List<Section> mSections;

	public List<Section> getSections() {
		return mSections;
	}

	public void setSections(List<Section> sections) {
		this.mSections = sections;
	}
}
