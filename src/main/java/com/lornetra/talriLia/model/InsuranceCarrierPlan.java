/*
 * Represents one plan of an insurance carrier, keyed by a long id and named. It links to its
 * carrier either through a full InsuranceCarrier object or through a bare carrierId. setCarrier
 * and setCarrierId keep the two links in step: setting the object copies its id, and setting the
 * id clears the object. Equality and hashCode use the plan id, while sorting uses the name.
 */
package com.lornetra.talriLia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceCarrierPlan implements Comparable<InsuranceCarrierPlan> {

	@SuppressWarnings("unused")
	private static final String TAG = InsuranceCarrierPlan.class
			.getSimpleName();

	private InsuranceCarrier carrier;
	private long carrierId;
	private long id;
	private String name;
	private int sortOrder;

	public InsuranceCarrierPlan() {

	}

	public InsuranceCarrierPlan(long id, long carrierId, String name) {
		this.id = id;
		this.carrierId = carrierId;
		// Only this constructor replaces the character U+0092 with an apostrophe. fromJson goes
		// through setName, so names read from JSON keep that character. A null name throws here.
		this.name = name.replace("\u0092", "'");
	}

	@Override
	public int compareTo(InsuranceCarrierPlan another) {
		return this.getName().compareTo(another.getName());
	}

	@Override
	public boolean equals(Object o) {
		return equals((InsuranceCarrierPlan) o);
	}

	public boolean equals(InsuranceCarrierPlan another) {
		return this.getId() == another.getId();
	}

	public static InsuranceCarrierPlan fromJson(JSONObject json)
			throws JSONException {
		InsuranceCarrierPlan toReturn = new InsuranceCarrierPlan();
		toReturn.setId(json.getLong("id"));
		toReturn.setName(json.getString("name"));
		toReturn.setCarrierId(json.getLong("insurance_carrier_id"));
		toReturn.sortOrder = json.optInt("sort_order", 0);

		return toReturn;
	}

	/** The server's display rank (0 when it gives none). */
	public int getSortOrder() {
		return sortOrder;
	}

	public InsuranceCarrier getCarrier() {
		return this.carrier;
	}

	public long getCarrierId() {
		// The attached carrier's id takes precedence over the stored carrierId, though setCarrier
		// keeps the two equal.
		return (this.carrier != null) ? this.carrier.getId() : this.carrierId;
	}

	public long getId() {
		return this.id;
	}

	@Override
	public int hashCode() {
		return (int) getId();
	}

	public String getName() {
		return this.name;
	}

	public void setCarrier(InsuranceCarrier value) {
		this.carrier = value;
		this.carrierId = value.getId();
	}

	public void setCarrierId(long value) {
		this.carrierId = value;
		this.carrier = null;
	}

	public void setId(long value) {
		this.id = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	@Override
	public String toString() {
		return this != null ? this.getName() : null;
	}
}
