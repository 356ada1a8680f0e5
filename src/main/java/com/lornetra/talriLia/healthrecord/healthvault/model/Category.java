/*
 * A label and key fixed at construction, plus a list of thing types that stays null until
 * setThingTypes is called.
 */
package com.lornetra.talriLia.healthrecord.healthvault.model;

import java.util.ArrayList;

/**
 * A group of thing types shown as one row of the categories list.
 */
public class Category {
	private String label;
	private String key;
	private ArrayList<ThingType> thingTypes;

	public Category(String label, String key) {
		this.label = label;
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public String getKey() {
		return key;
	}

	public ArrayList<ThingType> getThingTypes() {
		// Returns the stored list itself, not a copy, so changes made through it change the
		// category.
		return thingTypes;
	}

	public void setThingTypes(ArrayList<ThingType> thingTypes) {
		this.thingTypes = thingTypes;
	}
}
