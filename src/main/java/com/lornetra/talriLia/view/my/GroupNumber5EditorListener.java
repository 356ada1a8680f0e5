/*
 * Editor-action handler that answers the keyboard's Next action by requesting focus for the
 * screen's mGroupNumber5TextView.
 */
package com.lornetra.talriLia.view.my;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class GroupNumber5EditorListener implements TextView.OnEditorActionListener {
	final MyInsurance insurance;

	GroupNumber5EditorListener(MyInsurance insurance) {
		this.insurance = insurance;
	}

	@Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next is consumed by returning true. Every other action returns false and goes on to the
        // platform.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            insurance.mGroupNumber5TextView.requestFocus();
            return true;
        }
    return false;
    }
};
