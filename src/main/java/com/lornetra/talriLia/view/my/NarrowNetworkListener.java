/*
 * Receives narrow-network co-brand data and stores it and its member service on the screen,
 * setting both to null when nothing arrives. It then refreshes link handling and the group number
 * layout. Next, it runs the member id and group number check when a Done listener has set
 * mNeedsValidation or the validity preference was never written. The flag is cleared first, and
 * carriers where isAetnaLikeCarrier is true skip the check.
 */
package com.lornetra.talriLia.view.my;

import android.preference.PreferenceManager;

import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.service.NarrowNetworkHelper;

class NarrowNetworkListener implements NarrowNetworkHelper.NarrowNetworHelperListener {
	final MyInsurance insurance;

	NarrowNetworkListener(MyInsurance insurance) {
		this.insurance = insurance;
	}

    @Override
    public void onNewNetworkCoBrandDataObtained(
            NarrowNetworkCoBrandData data) {
        if (data != null) {
            insurance.mNarrowNetworkCoBrandData = data;
            insurance.mMemberService = data.getMemberService();
        }
        else {
            insurance.mNarrowNetworkCoBrandData = null;
            insurance.mMemberService = null;
        }

        insurance.checkToOpenAetnaActivity(insurance.mOldLinkId);
        insurance.setGroupNumberLayoutAndVisibility(false);
        
        String validString = PreferenceManager.getDefaultSharedPreferences(insurance).getString("MemberIdGroupNumberValid", null);
        
        // The preference is null until a carrier pick or a validation result has stored "valid" or
        // "notValid".
        if (insurance.mNeedsValidation || validString == null) {
        	// The flag is cleared even for skipped carriers, so each request triggers at most one
        	// check here.
        	insurance.mNeedsValidation = false;
        	if (!insurance.isAetnaLikeCarrier()) {
        		insurance.isMemberIdGroupNumberValid();
        	}
        }
    }
};
