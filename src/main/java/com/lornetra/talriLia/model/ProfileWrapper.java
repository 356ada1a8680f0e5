/*
 * Pairs a family member with its extended profile item for one list row. Both start null and are
 * filled by the setters, so readers must allow either to be missing.
 */
package com.lornetra.talriLia.model;

import com.lornetra.talriLia.appointment.FamilyMember;
import com.lornetra.talriLia.my.ProfileDataItem;

/**
 * One row of the family-members list: the member and the extended profile saved for it.
 */
public class ProfileWrapper {
	private FamilyMember familyMember;
	private ProfileDataItem extendedProfileDataItem;

	public FamilyMember getFamilyMember() {
		return familyMember;
	}

	public void setFamilyMember(FamilyMember familyMember) {
		this.familyMember = familyMember;
	}

	public ProfileDataItem getExtendedProfileDataItem() {
		return extendedProfileDataItem;
	}

	public void setExtendedProfileDataItem(ProfileDataItem extendedProfileDataItem) {
		this.extendedProfileDataItem = extendedProfileDataItem;
	}

}
