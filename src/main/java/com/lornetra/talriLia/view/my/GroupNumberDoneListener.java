/*
 * On the keyboard's Done action, hides the soft keyboard for mGroupNumberTextView, clears its
 * focus and sets mNeedsValidation. The check itself is not run here; NarrowNetworkListener runs it
 * when it sees the flag.
 */
package com.lornetra.talriLia.view.my;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class GroupNumberDoneListener implements TextView.OnEditorActionListener {
	final MyInsurance insurance;

	GroupNumberDoneListener(MyInsurance insurance) {
		this.insurance = insurance;
	}

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
        	// The field's window token tells the input method which window's keyboard to hide.
        	InputMethodManager imm = (InputMethodManager) insurance.getSystemService(Activity.INPUT_METHOD_SERVICE);
         	imm.hideSoftInputFromWindow(insurance.mGroupNumberTextView.getWindowToken(), 0);
         	insurance.mGroupNumberTextView.clearFocus();
        	insurance.mNeedsValidation = true;
        	// Done is consumed here, unlike GroupNumber5DoneListener, which returns false.
        	return true;
        }
        return false;
    }
};
