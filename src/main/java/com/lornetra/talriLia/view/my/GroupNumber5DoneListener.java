/*
 * On the keyboard's Done action, hides the soft keyboard and clears focus from
 * mGroupNumber5TextView. It then sets mNeedsValidation and runs the member id and group number
 * check at once.
 */
package com.lornetra.talriLia.view.my;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class GroupNumber5DoneListener implements TextView.OnEditorActionListener {
	final MyInsurance insurance;

	GroupNumber5DoneListener(MyInsurance insurance) {
		this.insurance = insurance;
	}

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The field's window token tells the input method which window's keyboard to hide.
            InputMethodManager imm = (InputMethodManager) insurance.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(insurance.mGroupNumber5TextView.getWindowToken(), 0);
            insurance.mGroupNumber5TextView.clearFocus();
            // The flag is set before the check. NarrowNetworkListener later reads it and clears
            // it.
            insurance.mNeedsValidation = true;
            
            insurance.isMemberIdGroupNumberValid(); 
        }
    	// Returns false even for Done, so the platform's default Done handling still runs.
    	return false;
    }
};
