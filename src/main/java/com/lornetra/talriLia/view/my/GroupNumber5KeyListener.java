/*
 * Key handler on mGroupNumber5TextView that, for Enter, hides the soft keyboard, clears the
 * field's focus and runs the member id and group number check. Unlike the Done listener, it leaves
 * mNeedsValidation untouched.
 */
package com.lornetra.talriLia.view.my;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Validates the member id and group number when enter is pressed. */
class GroupNumber5KeyListener implements View.OnKeyListener {
	final MyInsurance insurance;

	GroupNumber5KeyListener(MyInsurance insurance) {
		this.insurance = insurance;
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // The event's action is not checked, so this block runs for each Enter event delivered,
        // key down and key up alike.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
        	InputMethodManager imm = (InputMethodManager) insurance.getSystemService(Activity.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(insurance.mGroupNumber5TextView.getWindowToken(), 0);
        	insurance.mGroupNumber5TextView.clearFocus();
        	
        	insurance.isMemberIdGroupNumberValid();
        }
        // Returns false so Enter is still passed on to the field.
        return false;
    }
};
