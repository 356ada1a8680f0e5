/*
 * Subclass of the picker that only supplies the employer title and sends the picked employer to
 * the listener's employer callback.
 */
package com.lornetra.talriLia.view.my;

import android.app.Activity;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.Employer;

import java.util.List;

/** Picks the employer among those the carrier serves. */
public class EmployersDialog extends InsurancePickerDialog<Employer> {

    public EmployersDialog(Activity activity, List<Employer> employers, MyInsuranceDialogListener listener) {
        super(activity, employers, listener, R.string.select_employer);
    }

    @Override
    void onSelected(Employer employer) {
        // Called after the dialog has already been dismissed.
        mListener.onSelectedEmployer(employer);
    }
}
