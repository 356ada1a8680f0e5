/*
 * A Serializable name and value pair, set only through its constructor because it has no setters.
 */
package com.lornetra.talriLia.healthrecord.healthvault.model;

import java.io.Serializable;

/**
 * One field of a thing: its name and value.
 */
public class ThingFieldData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public ThingFieldData(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
