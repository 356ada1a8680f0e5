/*
 * An adapter for insurance carriers in which a carrier row is enabled only when the appointment's
 * book lists at least one plan whose carrier id matches that carrier's id. Enabled rows get the
 * normal label colour and disabled rows get the disabled label colour.
 */
package com.lornetra.talriLia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lornetra.talriLia.model.InsuranceCarrier;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;

import java.util.Iterator;
import java.util.List;

class AppointmentActivity$16 extends ArrayAdapter<InsuranceCarrier> {
	final AppointmentActivity this$0;
	
	AppointmentActivity$16(AppointmentActivity activity, Context context, int i, List paymentMethods) {
		super(context, i, paymentMethods);
		this$0 = activity;
	}

	@Override
	public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
		View row = super.getView(paramInt, paramView, paramViewGroup);
		// The row's enabled state is set on the view as well as reported through isEnabled,
		// because super.getView may hand back a recycled row still carrying an earlier state.
		row.setEnabled(isEnabled(paramInt));
		TextView textView = (TextView) row.findViewById(android.R.id.text1);
		if (row.isEnabled()) {
			textView.setTextColor(this$0.getResources().getColor(R.color.label_text));
		} else {
			textView.setTextColor(this$0.getResources().getColor(R.color.disabled_label_text));
		}

		return row;
	}

	@Override
	public boolean isEnabled(int paramInt) {
		boolean isEnabled = false;
		InsuranceCarrier carrier = getItem(paramInt);
		// A linear scan over the book's plans that stops at the first match; if the book has no
		// plans, every carrier is disabled.
		Iterator iter = this$0.mAppointment.mBook.mInsuranceCarrierPlans.iterator();
		while (iter.hasNext()) {
			InsuranceCarrierPlan plan = (InsuranceCarrierPlan) iter.next();
			if (carrier.getId() == plan.getCarrierId()) {
				isEnabled = true;
				break;
			}
		}
		return isEnabled;
	}
}
