package com.lornetra.talriLia.view.provider;

import android.view.View;

/**
 * Records which check-in text area the user starts on.
 */
class AreaFocusListener implements View.OnFocusChangeListener {
    final CheckInActivity activity;
    final String label;

    AreaFocusListener(CheckInActivity activity, String label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            activity.captureData("check_in", activity.mFacilityId, activity.fetchSubAction(label));
        }
    }
}
