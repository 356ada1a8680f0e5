/*
 * Shows a fixed-layout alert with emergency-room, call and view-causes buttons, and forwards each
 * tap to an optional listener. onCreate inflates critical_symptom_dialog and wires one shared
 * click listener to the buttons. The call button is wired only when hasPhoneAbility reports
 * telephony; otherwise it is collapsed and the layout is adjusted around the emergency-room
 * button. Clicks read the listener field at tap time, so setCriticalSymptomDialogListener may be
 * called before or after the dialog is shown.
 */
package com.lornetra.talriLia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lornetra.talriLia.common.R;

public class CriticalSymptomDialog extends AlertDialog {

	CriticalSymptomDialogListener mCriticalSymptomDialogListener;

	/**
	 * One listener serves every button and dispatches on view id; with no listener set, a tap does
	 * nothing.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.emergencyRoomButton) {

				if (mCriticalSymptomDialogListener != null) {
					mCriticalSymptomDialogListener.onFindEmergencyRoomClick();
				}

			} else if (v.getId() == R.id.call911Button) {

				if (mCriticalSymptomDialogListener != null) {
					mCriticalSymptomDialogListener.onCall911Click();
				}

			} else if (v.getId() == R.id.viewCausesButton) {

				if (mCriticalSymptomDialogListener != null) {
					mCriticalSymptomDialogListener.onViewPossibleCausesClick();
				}
			}

		}
	};

	public interface CriticalSymptomDialogListener {
		public void onFindEmergencyRoomClick();

		public void onViewPossibleCausesClick();

		public void onCall911Click();
	}

	public CriticalSymptomDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.critical_symptom_dialog);

		findViewById(R.id.emergencyRoomButton).setOnClickListener(mClickListener);

		if (hasPhoneAbility()) {
			findViewById(R.id.call911Button).setOnClickListener(mClickListener);
		} else {
			// Without telephony the call button gets no click listener and is collapsed to zero
			// height. The emergency-room button then takes the dialog_bottom background and
			// divider4 is hidden, so the remaining buttons still read as a finished list.
			findViewById(R.id.call911Button).getLayoutParams().height = 0;
			findViewById(R.id.emergencyRoomButton).setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.dialog_bottom));
			findViewById(R.id.divider4).setVisibility(View.GONE);
		}
		findViewById(R.id.viewCausesButton).setOnClickListener(mClickListener);

	}
	
	/**
	 * True for any phone type other than PHONE_TYPE_NONE, such as GSM or CDMA; a device reporting
	 * no phone type hides the call button.
	 */
	private boolean hasPhoneAbility() {
		TelephonyManager telephonyManager = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE));
		return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	public void setCriticalSymptomDialogListener(CriticalSymptomDialogListener criticalSymptomDialogListener) {
		mCriticalSymptomDialogListener = criticalSymptomDialogListener;
	}
}
