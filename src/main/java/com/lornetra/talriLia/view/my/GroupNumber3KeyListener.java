/*
 * Key handler for mGroupNumber3TextView that moves focus to mGroupNumber5TextView once the field
 * holds three or more characters. It uses a toggle flag so that the move happens on every second
 * qualifying key event, not the first. Together with GroupNumber7KeyListener, this forms the chain
 * mGroupNumber7TextView, then mGroupNumber3TextView, then mGroupNumber5TextView.
 */
package com.lornetra.talriLia.view.my;

import android.view.KeyEvent;
import android.view.View;

/** Moves focus on to the next group number field once this one is full. */
class GroupNumber3KeyListener implements View.OnKeyListener {
	final MyInsurance insurance;
	/**
	 * Toggle flag. onKey fires for both key down and key up, so one keystroke arms it and the next
	 * event moves focus.
	 */
	boolean typing;

	GroupNumber3KeyListener(MyInsurance insurance) {
		this.insurance = insurance;
		typing = false;
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        String groupNumber3 = insurance.mGroupNumber3TextView.getText().toString();
        int groupNumber3Length = groupNumber3.length();

        // Length above 2 is required. For example, "123" gives 3 and enters the branch, while "12"
        // gives 2 and every key passes through untouched.
        if (groupNumber3Length > 2) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // deleting stays in this field
            }
            else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back arms the flag, so the next non-delete key event moves focus on.
                typing = true;
            }
            else if (typing) {
                typing = false;
                insurance.mGroupNumber5TextView.requestFocus();
            }
            else if (!typing) {
                typing = true;
            }
        }
        // Always returns false so the key still reaches the field itself.
        return false;
    }
};
