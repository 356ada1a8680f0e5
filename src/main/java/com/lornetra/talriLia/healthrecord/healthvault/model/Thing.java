/*
 * A mutable, Serializable holder whose name, type id and field list start null and are set through
 * setters. serialVersionUID is fixed, so serialized Things stay readable as long as the fields
 * stay compatible.
 */
package com.lornetra.talriLia.healthrecord.healthvault.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One item of a health record: its display name, type id and field list.
 */
public class Thing implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String typeId;
	private ArrayList<ThingFieldData> data;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public ArrayList<ThingFieldData> getData() {
		// The list is returned as stored, not copied.
		return data;
	}

	public void setData(ArrayList<ThingFieldData> data) {
		this.data = data;
	}
}
