/*
 * Adds the group-number rule to a plan that the superclass parses from the same JSON, and the
 * plan's id doubles as the carrier plan id.
 */
package com.lornetra.talriLia.model;

import org.json.JSONObject;

/**
 * A carrier's plan from the API, with the member-id / group-number rule ("MemberId",
 * "GroupNumber" or "MemberId,GroupNumber") its insurance form checks.
 */
public class InsuranceCarrierPlanFromApi extends InsurancePlanFromApi {

	private String group_number_validation;

	public InsuranceCarrierPlanFromApi(JSONObject rawInfo, int carrier_id) {
		super(rawInfo, carrier_id);
		// This is an empty string when the key is missing.
		this.group_number_validation = rawInfo.optString("group_number_validation", "");
	}

	public int getCarrier_plan_id() {
		return getId();
	}

	public String getgroup_number_validation() {
		return group_number_validation;
	}
}
