/*
 * A plain holder of three strings, each null until its setter runs; the getter for profileId is
 * spelled getprofileId.
 */
package com.lornetra.talriLia.healthrecord.healthvault.model;

/**
 * One health record the user can open: record id, the person's id and the record's name.
 */
public class Profile {
	/**
	 * id and profileId are separate values with separate setters; neither is derived from the
	 * other.
	 */
	private String id;
	private String profileId;
	private String profileName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getprofileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
}
