/*
 * Listener for an employer lookup that hides the loading dialog on every callback. A non-empty
 * list opens the employer picker, and a null or empty list shows nothing. An error goes to
 * showErrorDialog with an empty first argument.
 */
package com.lornetra.talriLia.view.my;

import com.lornetra.talriLia.model.Employer;

import java.util.List;

class MyInsurance$30 implements EmployerSolutionsHelper.EmployerSolutionsHelperListener {
    final MyInsurance insurance;

    MyInsurance$30(MyInsurance insurance) {
        this.insurance = insurance;
    }

    @Override
    public void onGotEmployers(List<Employer> employers) {
        insurance.hideLoadingDialog();
        if (employers != null && employers.size() > 0) {
            insurance.showEmployersDialog(employers);
        }
    }

    @Override
    public void onError(Exception excp) {
        insurance.hideLoadingDialog();
        insurance.showErrorDialog("", excp);
    }
}
