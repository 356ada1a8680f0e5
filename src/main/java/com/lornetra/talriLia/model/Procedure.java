/*
 * Holds a procedure read from the content database. Content set later is added to it: do-I-need
 * text, attribution, link, icon, per-key attributions, and the user's date, doctor and notes.
 * Description and common complications are fixed by the four-argument constructor, while id and
 * name have setters. It does not override equals or hashCode, so two copies with the same id are
 * distinct objects in collections.
 */
package com.lornetra.talriLia.model;

import android.graphics.Bitmap;

import java.util.Hashtable;

/**
 * A procedure from the content database, with its choosing-wisely content and the user's own
 * entry fields (date, doctor, notes) when it is saved.
 */
public class Procedure {
	private int id;
	private String name;
	private String description;
	private String commonComplications;

	private String doINeedContent;
	private String wiselyAttributionContent;
	private String choosingWiselyLink;
	private Bitmap choosingWiselyIcon;
	/**
	 * This is null until setContentAttribution is called.
	 */
	private Hashtable<String, ContentAttribution> contentAttribution;

	/**
	 * These user fields stay null until set, because no constructor fills them.
	 */
	private String date;
	private String doctor;
	private String notes;

	/**
	 * All fields start null or 0 until the setters run.
	 */
	public Procedure() {
	}

	/**
	 * Description and complications are left null.
	 */
	public Procedure(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public Procedure(int id, String name, String description, String commonComplications) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.commonComplications = commonComplications;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public String getCommonComplications() {
		return commonComplications;
	}

	public String getDoINeedContent() {
		return doINeedContent;
	}

	public void setDoINeedContent(String doINeedContent) {
		this.doINeedContent = doINeedContent;
	}

	public String getWiselyAttributionContent() {
		return wiselyAttributionContent;
	}

	public void setWiselyAttributionContent(String wiselyAttributionContent) {
		this.wiselyAttributionContent = wiselyAttributionContent;
	}

	public String getChoosingWiselyLink() {
		return choosingWiselyLink;
	}

	public void setChoosingWiselyLink(String choosingWiselyLink) {
		this.choosingWiselyLink = choosingWiselyLink;
	}

	public Bitmap getChoosingWiselyIcon() {
		return choosingWiselyIcon;
	}

	public void setChoosingWiselyIcon(Bitmap choosingWiselyIcon) {
		this.choosingWiselyIcon = choosingWiselyIcon;
	}

	public Hashtable<String, ContentAttribution> getContentAttribution() {
		return contentAttribution;
	}

	public void setContentAttribution(Hashtable<String, ContentAttribution> contentAttribution) {
		this.contentAttribution = contentAttribution;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDoctor() {
		return doctor;
	}

	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * Gives the name, which is null after the no-argument constructor until setName runs.
	 */
	@Override
	public String toString() {
		return name;
	}
}
