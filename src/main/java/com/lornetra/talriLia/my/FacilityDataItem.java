/*
 * A ProviderDataItem with no added fields; both constructors pass straight to the parent.
 */
package com.lornetra.talriLia.my;

import org.json.JSONObject;

public class FacilityDataItem extends ProviderDataItem {

	public FacilityDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
	}

	public FacilityDataItem() {
		super();
	}
}
