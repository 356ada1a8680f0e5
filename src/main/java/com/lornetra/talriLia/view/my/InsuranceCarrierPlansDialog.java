/*
 * Picker for plans that adds only the plan title and the listener call for the picked plan; the
 * base copies the given list.
 */
package com.lornetra.talriLia.view.my;

import android.app.Activity;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.InsurancePlanFromApi;

import java.util.ArrayList;

/** Picks a plan of the chosen carrier. */
public class InsuranceCarrierPlansDialog extends InsurancePickerDialog<InsurancePlanFromApi> {

    public InsuranceCarrierPlansDialog(Activity activity, ArrayList<InsurancePlanFromApi> plans, MyInsuranceDialogListener listener) {
        super(activity, plans, listener, R.string.select_insurance_plan);
    }

    @Override
    void onSelected(InsurancePlanFromApi plan) {
        // Runs after dismissal, with the plan taken from the possibly filtered list.
        mListener.onSelectedInsuranceCarrierPlan(plan);
    }
}
