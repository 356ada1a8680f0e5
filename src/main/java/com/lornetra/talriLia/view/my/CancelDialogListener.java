/*
 * Dialog click handler that holds the insurance screen but changes nothing in onClick, so a click
 * has no effect beyond the dialog's own button handling.
 */
package com.lornetra.talriLia.view.my;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final MyInsurance insurance;

	CancelDialogListener(MyInsurance insurance) {
		this.insurance = insurance;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// do nothing
    }	
};
