/*
 * Reacts to the outcomes of the password verification dialog for the insurance screen: a login
 * prompt when the user is logged out, continuing the flow on success, and closing the screen on
 * cancel.
 */
package com.lornetra.talriLia.view.my;

import com.lornetra.talriLia.appointment.AppointmentSettingHelper;

/**
 * Handles callbacks from the VerifyPasswordDialog.
 */
class VerifyPasswordCallback implements VerifyPasswordDialog.VerifyPasswordDialogListener {

    final MyInsurance insurance;

    VerifyPasswordCallback(MyInsurance insurance) {
        this.insurance = insurance;
    }

    @Override
    public void onUserNotLoggedIn() {
    	// The prompt appears only when isActiveLoginSessionLow returns false.
    	if (!AppointmentSettingHelper.isActiveLoginSessionLow()) {
    		insurance.showLoginPrompt();
    	}
    }

    @Override
    public void onPasswordVerified() {
    	// Success is recorded before the dialog is dismissed, then runMyNavigator continues the
    	// screen's flow.
    	insurance.captureData("my_insurance", 0, "verify_password", "verify=success");
    	insurance.mVerifyPasswordDialog.dismiss();
        insurance.runMyNavigator();
    }

    @Override
    public void onCancelClicked() {
    	// Cancel dismisses the dialog and finishes the whole screen rather than leaving it open.
    	insurance.mVerifyPasswordDialog.dismiss();
    	insurance.finish();
    }
}
