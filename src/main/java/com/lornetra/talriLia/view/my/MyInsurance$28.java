/*
 * Listener for a single-carrier lookup that fills in the insurance form once that carrier's
 * details arrive. Each of the three callbacks first hides the loading dialog. onGotCarriers does
 * nothing more. onFoundCarrier stores the carrier, selects the saved plan and refreshes the form.
 * onError logs and shows an error dialog.
 */
package com.lornetra.talriLia.view.my;

import android.util.Log;

import com.lornetra.talriLia.model.InsuranceCarrierFromApi;
import com.lornetra.talriLia.model.SkinnyInsuranceCarrierFromApi;

import java.util.List;

class MyInsurance$28 implements CarrierAndPlansSolutionsHelper.CarrierSolutionsHelperListener {
    final MyInsurance insurance;

    MyInsurance$28(MyInsurance insurance) {
        this.insurance = insurance;
    }

    @Override
    public void onGotCarriers(List<SkinnyInsuranceCarrierFromApi> carriers) {
        insurance.hideLoadingDialog();
    }

    @Override
    public void onFoundCarrier(InsuranceCarrierFromApi insuranceCarrier) {
        insurance.hideLoadingDialog();
        insurance.mSelectedCarrierAndPlans = insuranceCarrier;
        // The plan id comes from the saved data item, so mInsuranceDataItem must be non-null here,
        // and setSelectedPlan runs before getPlanName is read.
        insurance.mSelectedCarrierAndPlans.setSelectedPlan(insurance.mInsuranceDataItem.getPlanId());
        String planName = insurance.mSelectedCarrierAndPlans.getPlanName();
        insurance.mPlanTextView.setText(planName);
        insurance.setGroupNumberLayoutAndVisibility(false);
        insurance.populateFromDataItem();
        // The plan picker opens only when the carrier is not isAetnaLikeCarrier, does not collect
        // a member id, and neither a plan nor an employer is saved (both ids are -1).
        if (!insurance.isAetnaLikeCarrier() && insurance.mInsuranceDataItem.getPlanId() == -1 && insurance.mInsuranceDataItem.getEmployerId() == -1 && !insurance.isCarrierCollectingMemberId()) {
            insurance.showInsuranceCarrierPlansDialog();
        }
    }

    @Override
    public void onError(Exception excp) {
        insurance.hideLoadingDialog();
        Log.e("Lund", String.format("getCarriers returned %s", new Object[]{excp}));
        insurance.showErrorDialog("Unable to access insurance carriers", "Unable to access insurance carriers");
    }
}
