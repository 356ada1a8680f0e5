/*
 * Fires on every gain of focus, not only the first; losing focus records nothing.
 */
package com.lornetra.talriLia.view.provider;

import android.view.View;

/**
 * Records which check-in field the user starts on.
 */
class FieldFocusListener implements View.OnFocusChangeListener {
    final CheckInActivity activity;
    final String label;

    FieldFocusListener(CheckInActivity activity, String label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // fetchSubAction maps the field's label to the sub-action recorded with the facility
            // id.
            activity.captureData("check_in", activity.mFacilityId, activity.fetchSubAction(label));
        }
    }
}
