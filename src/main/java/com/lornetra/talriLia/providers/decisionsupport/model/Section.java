/*
 * Built directly from the server's JSON object. The name is null when absent, and the rows are
 * parsed one by one into Row objects.
 */
package com.lornetra.talriLia.providers.decisionsupport.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One section of a decision-support answer: its name (a slug such as "urgent-care") and its rows.
 */
public class Section {
	public Section(JSONObject obj) {
		mName = obj.optString("name", null);
		// The list is created before parsing, so getRows is non-null after construction even for a
		// section without rows.
		mRows = new ArrayList<Row>();
		// A missing "rows" array leaves the section empty; an entry that is not an object is
		// printed and skipped.
		JSONArray rowsJson = obj.optJSONArray("rows");
		if (rowsJson != null) {
			for (int i=0; i<rowsJson.length(); i++) {
				try {
					mRows.add(new Row(rowsJson.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String mName;
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}

	private List<Row> mRows;
	public List<Row> getRows() {
		return mRows;
	}
	/**
	 * Stores the caller's list itself and does not copy it, so later changes to that list show
	 * here.
	 */
	public void setRows(List<Row> rows) {
		this.mRows = rows;
	}
}
