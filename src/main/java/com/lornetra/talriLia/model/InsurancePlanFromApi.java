/*
 * Holds a plan's id and name read from JSON, plus the caller-supplied carrier id; missing keys
 * give 0 and an empty string.
 */
package com.lornetra.talriLia.model;

import org.json.JSONObject;

public class InsurancePlanFromApi {

	private int carrier_id;
	private int id;
	private String name;

	public InsurancePlanFromApi(JSONObject rawInfo, int carrier_id) {
		this.carrier_id = carrier_id;
		this.id = rawInfo.optInt("id");
		this.name = rawInfo.optString("name");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCarrier_id() {
		return carrier_id;
	}

	@Override
	public String toString() {
		return this != null ? this.getName() : null;
	}
}
