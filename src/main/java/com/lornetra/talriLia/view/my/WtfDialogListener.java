/*
 * Dialog click handler that sets the screen's mWtfOpened flag back to false whenever its button is
 * clicked.
 */
package com.lornetra.talriLia.view.my;

import android.content.DialogInterface;

class WtfDialogListener implements DialogInterface.OnClickListener {
	final MyInsurance insurance;

	WtfDialogListener(MyInsurance insurance) {
		this.insurance = insurance;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        insurance.mWtfOpened = false;
    }
}
