/*
 * Dialog button handler that deletes the screen's stored insurance item and then repopulates the
 * screen's fields from it.
 */
package com.lornetra.talriLia.view.my;

import android.content.DialogInterface;

class DeleteInsuranceConfirmListener implements DialogInterface.OnClickListener {
	final MyInsurance insurance;
	
	DeleteInsuranceConfirmListener(MyInsurance insurance) {
		this.insurance = insurance;
	}
    
    @Override
    public void onClick(DialogInterface dialog, int which) {    
    	insurance.deleteInsuranceDataItem();
    	// Repopulation comes after deletion so the fields show the removed state.
    	insurance.populateFromDataItem();
    }
};
