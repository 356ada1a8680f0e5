/*
 * Editor-action handler that answers the keyboard's Next action by requesting focus for the
 * screen's mGroupNumber3TextView.
 */
package com.lornetra.talriLia.view.my;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class GroupNumber3EditorListener implements TextView.OnEditorActionListener {
	final MyInsurance insurance;

	GroupNumber3EditorListener(MyInsurance insurance) {
		this.insurance = insurance;
	}

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes Next, so the default focus search does not run. Any other action
        // returns false and is left to the platform.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
        	insurance.mGroupNumber3TextView.requestFocus();
        	return true;
        }
        return false;
    }
};
