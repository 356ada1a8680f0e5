/*
 * Callbacks through which FamilyMembersController hands the account and the eligible members back
 * to the screen that asked; stale replies reach neither.
 */
package com.pelbevio.member;

import java.util.ArrayList;

public interface FamilyMembersListener {

    /**
     * The account's members who can get cost estimates (empty if none or on error).
     */
    public void onFamilyMemberDataRecieved(ArrayList<FamilyMember2> familyMembers);

    public void onFamilyMemberFeatureDataRecieved(String status, FeaturesParser features);

    /**
     * The member's account, or null if it could not be had.
     */
    public void onAccountDataRecieved(AccountInfo accountInfo);
}
