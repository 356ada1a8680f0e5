/*
 * Dialog click listener whose onClick is empty, so a press has no effect beyond what the dialog
 * itself does.
 */
package com.lornetra.talriLia.view.my;

import android.content.DialogInterface;

class MyInsurance$3 implements DialogInterface.OnClickListener {
    final MyInsurance insurance;

    MyInsurance$3(MyInsurance insurance) {
        this.insurance = insurance;
    }

    @Override
    public void onClick(DialogInterface aDialog, int arg1) {
    }
}
