/*
 * Editor-action handler that, on the keyboard's Next action, moves focus on from the group number
 * entry into mGroupNumber7TextView.
 */
package com.lornetra.talriLia.view.my;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class GroupNumberEditorListener implements TextView.OnEditorActionListener {
    final MyInsurance insurance;
	
	GroupNumberEditorListener(MyInsurance insurance) {
		this.insurance = insurance;
	}
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
        	insurance.mGroupNumberTextView.requestFocus();
        	// The second request follows the first, so focus ends in mGroupNumber7TextView
        	// whenever that view can take it.
        	insurance.mGroupNumber7TextView.requestFocus();
        	return true;
        }
        return false;
    }
};
