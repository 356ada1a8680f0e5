package com.lornetra.talriLia.view.provider;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the check-in value of a text area under its server name as it is typed.
 */
class AreaTextWatcher implements TextWatcher {
    final CheckInActivity activity;
    final String name;

    AreaTextWatcher(CheckInActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.mValues.put(name, s.toString());
    }
}
