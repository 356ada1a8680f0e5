/*
 * Carrier picker: the base builds the list, the filter box and the voice button, and this subclass
 * supplies the carrier title and forwards the chosen carrier.
 */
package com.lornetra.talriLia.view.my;

import android.app.Activity;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.SkinnyInsuranceCarrierFromApi;

import java.util.List;

/** Picks the insurance carrier from the server's list. */
public class InsuranceCarriersDialog extends InsurancePickerDialog<SkinnyInsuranceCarrierFromApi> {

    public InsuranceCarriersDialog(Activity activity, List<SkinnyInsuranceCarrierFromApi> carriers, MyInsuranceDialogListener listener) {
        super(activity, carriers, listener, R.string.select_insurance_carrier);
    }

    @Override
    void onSelected(SkinnyInsuranceCarrierFromApi carrier) {
        // Called after dismissal, so the listener can open another dialog without this one still
        // showing.
        mListener.onSelectedInsuranceCarrier(carrier);
    }
}
