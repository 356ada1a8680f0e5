/*
 * Adds nothing to ProviderDataItem; both constructors pass straight through, so only the subclass
 * type differs.
 */
package com.lornetra.talriLia.my;

import org.json.JSONObject;

/**
 * A saved physician from the provider search; its id is the physician's id there.
 */
public class PhysicianDataItem extends ProviderDataItem {

	public PhysicianDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
	}

	public PhysicianDataItem() {
		super();
	}
}
