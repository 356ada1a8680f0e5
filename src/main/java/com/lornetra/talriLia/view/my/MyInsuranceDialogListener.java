/*
 * Callbacks a dialog uses to report back to the insurance screen: back presses, a voice
 * recognition request tied to its AlertDialog, and the employer, carrier or plan the user picked.
 */
package com.lornetra.talriLia.view.my;

import android.app.AlertDialog;

import com.lornetra.talriLia.model.Employer;
import com.lornetra.talriLia.model.InsurancePlanFromApi;
import com.lornetra.talriLia.model.SkinnyInsuranceCarrierFromApi;

public interface MyInsuranceDialogListener {
    void onBackPressed();

    void onRequestVoiceRecognition(AlertDialog alertDialog);

    void onSelectedEmployer(Employer employer);

    void onSelectedInsuranceCarrier(SkinnyInsuranceCarrierFromApi skinnyInsuranceCarrierFromApi);

    void onSelectedInsuranceCarrierPlan(InsurancePlanFromApi insurancePlanFromApi);
}
