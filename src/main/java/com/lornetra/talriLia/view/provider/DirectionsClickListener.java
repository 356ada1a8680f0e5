/*
 * Records a get_directions capture under check_in_success for the current facility whenever the
 * directions text is tapped.
 */
package com.lornetra.talriLia.view.provider;

import android.view.View;

class DirectionsClickListener implements View.OnClickListener {
    private static final String CLICKS_ACTION = "check_in_success";
    final CheckInActivity activity;

    DirectionsClickListener(CheckInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.captureData(CLICKS_ACTION, activity.mFacilityId, "get_directions");
    }
}
