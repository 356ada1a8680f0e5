/*
 * When its view is tapped, opens a dialog listing cancellation reasons from the given adapter. The
 * nested listener then writes the picked reason back onto the reason button.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

class AppointmentActivity$19 implements View.OnClickListener {
	final AppointmentActivity this$0;
	final ListAdapter val$adapter;
	final Button val$reason_button;
	
	AppointmentActivity$19(AppointmentActivity activity,
			ListAdapter listadapter, Button button) {
		this$0 = activity;
		val$adapter = listadapter;
		val$reason_button = button;
	}

	@Override
	public void onClick(View view) {
		AlertDialog alertDialog = new AlertDialog.Builder(this$0)
				.setTitle(R.string.appointment_cancel_choose_a_reason)
				.setAdapter(val$adapter, new AppointmentActivity$19$1(AppointmentActivity$19.this))
				.create();
		alertDialog.show();
	}
}
