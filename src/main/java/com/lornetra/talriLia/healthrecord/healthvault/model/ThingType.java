/*
 * The type id and label are fixed in the constructor, while the list of things starts null and is
 * attached later through setThings. The getter for the id is spelled getTypeid.
 */
package com.lornetra.talriLia.healthrecord.healthvault.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One HealthVault item type (type id and display label) with the things read for it.
 */
public class ThingType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String typeId;
	private String label;
	private ArrayList<Thing> things;

	public ThingType(String typeId, String label) {
		this.typeId = typeId;
		this.label = label;
	}

	public String getTypeid() {
		return typeId;
	}

	public String getLabel() {
		return label;
	}

	public ArrayList<Thing> getThings() {
		return things;
	}

	public void setThings(ArrayList<Thing> things) {
		this.things = things;
	}
}
