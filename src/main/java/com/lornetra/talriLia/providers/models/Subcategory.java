/*
 * Immutable holder. The two-argument constructor delegates with resource 0, and toString returns
 * the name so list widgets can show it directly.
 */
package com.lornetra.talriLia.providers.models;

/**
 * One entry of a sub-category list (a sub-specialty or a facility sub-type), with the icon shown
 * beside it (0 for none).
 */
public class Subcategory {
	private int id;
	private int resource;
	private String name;

	public Subcategory(int id, String name) {
		this(id, 0, name);
	}

	public Subcategory(int id, int resource, String name) {
		this.id = id;
		this.resource = resource;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getResource() {
		return resource;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
