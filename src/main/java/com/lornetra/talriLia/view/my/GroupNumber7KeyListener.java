/*
 * Key handler for mGroupNumber7TextView that moves focus to mGroupNumber3TextView once the field
 * holds six or more characters. Like GroupNumber3KeyListener, it toggles a flag so that focus
 * moves on every second qualifying key event.
 */
package com.lornetra.talriLia.view.my;

import android.view.KeyEvent;
import android.view.View;

/** Moves focus on to the next group number field once this one is full. */
class GroupNumber7KeyListener implements View.OnKeyListener {
	final MyInsurance insurance;
	/**
	 * Toggle flag. Since onKey fires for key down and key up, a keystroke's down event arms it and
	 * the following event moves focus.
	 */
	boolean typing;

	GroupNumber7KeyListener(MyInsurance insurance) {
		this.insurance = insurance;
		typing = false;
	}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        String groupNumber7 = insurance.mGroupNumber7TextView.getText().toString();
        int groupNumber7Length = groupNumber7.length();

        // Length of at least 6 is required. For example, "123456" enters the branch, while "12345"
        // lets every key pass through.
        if (groupNumber7Length >= 6) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // deleting stays in this field
            }
            else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back arms the flag, so the next non-delete event moves focus.
                typing = true;
            }
            else if (typing) {            	
                typing = false;
                insurance.mGroupNumber3TextView.requestFocus();
            }
            else if (!typing) {
                typing = true;
            }
        }
        // Always returns false so the key still reaches this field.
        return false;
    }
};
