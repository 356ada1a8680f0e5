/*
 * Holds a condition read from the content database. Content filled in later by setters is added to
 * it: the do-I-need text, attribution, link, icon and per-key attributions, plus the user's own
 * date, doctor and notes. The full constructor fixes the clinical texts, which have no setters,
 * while id, name and common can still be changed. Equality uses id and name, hashing uses the id
 * alone, and toString gives the name so list widgets show it.
 */
package com.lornetra.talriLia.model;

import android.graphics.Bitmap;

import java.util.Hashtable;

/**
 * A condition from the content database, with its choosing-wisely content and the user's own
 * entry fields (date, doctor, notes) when it is saved.
 */
public class Disease {
	private int id;
	private String name;
	private String description;
	private String otherTests;
	private String workup;
	private String symptoms;
	private String treatment;
	private int hasInteliHealth;
	private boolean lifeThreatening;
	private boolean common;

	private String doINeedContent;
	private String wiselyAttributionContent;
	private String choosingWiselyLink;
	private Bitmap choosingWiselyIcon;
	/**
	 * This is null until setContentAttribution is called, so readers must allow for that.
	 */
	private Hashtable<String, ContentAttribution> contentAttribution;

	/**
	 * These are null until set, because no constructor fills them.
	 */
	private String date;
	private String doctor;
	private String notes;

	/**
	 * Everything starts at its default (null, 0 or false) until the setters run.
	 */
	public Disease() {
	}

	/**
	 * Leaves the texts null, the flags false and hasInteliHealth 0, so only the id, the name and
	 * toString are meaningful.
	 */
	public Disease(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Every argument is copied as given, and null texts stay null.
	 */
	public Disease(int id, String name, String description, String otherTests, String workup,
			String symptoms, String treatment, int hasInteliHealth, boolean lifeThreatening,
			boolean common) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.otherTests = otherTests;
		this.workup = workup;
		this.symptoms = symptoms;
		this.treatment = treatment;
		this.hasInteliHealth = hasInteliHealth;
		this.lifeThreatening = lifeThreatening;
		this.common = common;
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

	public String getOtherTests() {
		return otherTests;
	}

	public String getWorkup() {
		return workup;
	}

	public String getSymptoms() {
		return symptoms;
	}

	public String getTreatment() {
		return treatment;
	}

	public int getHasInteliHealth() {
		return hasInteliHealth;
	}

	public boolean isLifeThreatening() {
		return lifeThreatening;
	}

	public boolean isCommon() {
		return common;
	}

	/**
	 * common is the only flag with a setter; lifeThreatening is fixed at construction.
	 */
	public void setCommon(boolean common) {
		this.common = common;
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

	/** Two conditions are the same when their ids are (the causes list re-sorts fresh copies). */
	@Override
	public boolean equals(Object o) {
		// the name too: the causes list's section separators all have id -1
		return o instanceof Disease && ((Disease) o).id == id && android.text.TextUtils.equals(((Disease) o).name, name);
	}

	/**
	 * Hashing the id alone fits equals, which requires equal ids. Two conditions that share an id
	 * but not a name hash alike yet stay unequal.
	 */
	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
