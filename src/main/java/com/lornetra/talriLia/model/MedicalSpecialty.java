/*
 * An immutable specialty with id, name and description. toString gives the name for display, and a
 * header row is told apart by its id alone.
 */
package com.lornetra.talriLia.model;

/**
 * A medical specialty from the content database; the list headers use id -1.
 */
public class MedicalSpecialty {
	private int id;
	private String name;
	private String description;

	public MedicalSpecialty(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return name;
	}
}
