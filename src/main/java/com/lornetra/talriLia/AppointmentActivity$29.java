/*
 * Handles picking a payment method from the list. It records the index and applies the chosen
 * carrier, then closes the list, makes the payment button clickable and moves on to the payment
 * type dialog.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;

import com.lornetra.talriLia.model.InsuranceCarrier;

class AppointmentActivity$29 implements DialogInterface.OnClickListener {
	final AppointmentActivity this$0;
	
	AppointmentActivity$29(AppointmentActivity activity) {
		this$0 = activity;
	}

	@Override
	public void onClick(DialogInterface dialoginterface, int i) {
		this$0.mPaymentMethodIndex = i;
		InsuranceCarrier insuranceCarrier = (InsuranceCarrier) this$0.mPaymentMethodListAdapter.getItem(i);
		this$0.setPaymentMethod(insuranceCarrier);
		dialoginterface.dismiss();
		this$0.findViewById(R.id.payment_button).setClickable(true);
		this$0.showPaymentTypeDialog();
	}
}
