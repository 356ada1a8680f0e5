/*
 * An employer id and name, built directly or from a JSON object; toString gives the name so list
 * widgets can show it.
 */
package com.lornetra.talriLia.model;

import org.json.JSONObject;

/**
 * An employer offering a carrier's plans, as the employer-solutions service lists it.
 */
public class Employer {
	private int id;
	private String name;

	public Employer(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Missing keys give id 0 and name "". */
	public static Employer fromJson(JSONObject json) {
		return new Employer(json.optInt("id", 0), json.optString("name", ""));
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
