/*
 * On each selection, stores the option at that position under name; a non-empty pick also clears
 * the background's color filter and records the label as a check-in sub-action.
 */
package com.lornetra.talriLia.view.provider;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.List;

/**
 * Keeps the picked option of a check-in select under its server name and clears the required mark.
 */
class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    final CheckInActivity activity;
    final Spinner spinner;
    final List<String> options;
    final String label;
    final String name;

    SpinnerSelectionListener(CheckInActivity activity, Spinner spinner, List<String> options, String label, String name) {
        this.activity = activity;
        this.spinner = spinner;
        this.options = options;
        this.label = label;
        this.name = name;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // options must be in the same order as the spinner's entries, since one position indexes
        // both.
        String value = options.get(position);
        activity.mValues.put(name, value);
        // An empty option is still stored, so choosing it overwrites an earlier pick, but it
        // clears no mark and records nothing.
        if (value.length() > 0) {
            if (spinner.getBackground() != null) {
                spinner.getBackground().clearColorFilter();
            }
            activity.captureData("check_in", activity.mFacilityId, activity.fetchSubAction(label));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
