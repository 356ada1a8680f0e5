/*
 * Listener for a carrier search that decides which picker dialog to open. A non-empty result is
 * stored on the activity and shown in the carrier dialog, unless a carrier or plan dialog is
 * already showing. A null or empty result opens the plan dialog instead. onFoundCarrier is
 * ignored, and errors are logged under MyInsurance.TAG and reported in an error dialog.
 */
package com.lornetra.talriLia.view.my;

import android.util.Log;

import com.lornetra.talriLia.model.InsuranceCarrierFromApi;
import com.lornetra.talriLia.model.SkinnyInsuranceCarrierFromApi;

import java.util.List;

class MyInsurance$29 implements CarrierAndPlansSolutionsHelper.CarrierSolutionsHelperListener {
    final MyInsurance insurance;

    MyInsurance$29(MyInsurance insurance) {
        this.insurance = insurance;
    }

    @Override
    public void onGotCarriers(List<SkinnyInsuranceCarrierFromApi> carriers) {
        if (carriers != null && carriers.size() > 0) {
            // A carrier or plan dialog is already up; leave it as it is
            if (insurance.mInsuranceCarriersDialog != null && insurance.mInsuranceCarriersDialog.mDialogShowing
                    || insurance.mInsuranceCarrierPlansDialog != null && insurance.mInsuranceCarrierPlansDialog.mDialogShowing) {
                // Hide the loading dialog before returning early.
                insurance.hideLoadingDialog();
                return;
            }
            // mListOfCarriers is replaced only on this path, so an early return above keeps the
            // previous list.
            insurance.mListOfCarriers = carriers;
            insurance.showInsuranceCarrierDialog();
        } else {
            insurance.showInsuranceCarrierPlansDialog();
        }
        // Reached from both branches, so the loading dialog is hidden after whichever picker was
        // opened.
        insurance.hideLoadingDialog();
    }

    @Override
    public void onFoundCarrier(InsuranceCarrierFromApi insuranceCarrier) {
    }

    @Override
    public void onError(Exception excp) {
        insurance.hideLoadingDialog();
        Log.e(MyInsurance.TAG, String.format("getCarriers returned %s", new Object[]{excp}));
        insurance.showErrorDialog("Unable to access insurance carriers", "Unable to access insurance carriers");
    }
}
