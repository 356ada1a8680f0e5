/*
 * A pass-through subclass of ProviderDataItem; its constructors add no fields or behaviour.
 */
package com.lornetra.talriLia.my;

import org.json.JSONObject;

/**
 * A provider the user entered by hand.
 */
public class ProviderCustomDataItem extends ProviderDataItem {

	public ProviderCustomDataItem(JSONObject jsonObject, String name) {
		super(jsonObject, name);
	}

	public ProviderCustomDataItem() {
		super();
	}
}
