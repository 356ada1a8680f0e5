/*
 * Reads the medication id from the launching intent, looks it up through the shared database
 * helper and fills the page, closing at once when no medication comes back. Each time the page
 * becomes visible it records a capture event, and each resume reports the detail screen to the
 * analytics service. The save button hands the medication's id and name, with the session id, to
 * the save screen.
 */
package com.lornetra.talriLia.view.med;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.model.Medication;
import com.ralvanix.tpi.analytics.AnalyticsService;

/**
 * A medication's page: why and how it is taken, side effects and precautions, with a button that
 * saves it to the user's medications.
 */
public class MedicationView extends TalriliaBaseActivity implements View.OnClickListener {

	long mMedicationId;
	long mDiseaseId;
	Medication mMedication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medication_detail);

		Bundle extras = getIntent().getExtras();
		// A missing extras bundle or key falls back to -1, which goes to the lookup like any other
		// id.
		mMedicationId = (extras != null) ? extras.getLong("medicationId", -1) : -1;
		mDiseaseId = (extras != null) ? extras.getLong("diseaseId", -1) : -1;
		mMedication = sDbHelper.getMedication(mMedicationId);
		if (mMedication == null) {
			// When finish() is called in onCreate the platform skips onStart and onResume, so
			// those methods and onClick never see a null mMedication.
			finish();
			return;
		}
		setTitle(getString(R.string.talrilia_medication) + " - " + mMedication.getName());

		((TextView) findViewById(R.id.medication_name)).setText(mMedication.getName());
		((TextView) findViewById(R.id.medication_why)).setText(mMedication.getWhy());
		((TextView) findViewById(R.id.medication_how)).setText(mMedication.getHow());
		((TextView) findViewById(R.id.medication_side_effects)).setText(mMedication.getSideEffects());
		((TextView) findViewById(R.id.medication_precautions)).setText(mMedication.getPrecautions());
		findViewById(R.id.btn_medication_save).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		captureData("medication_show", mMedicationId, "", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsService.showMedicationDetailScreen(this, Long.toString(mMedicationId));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_medication_save) {
			Intent intent = new Intent(this, MedicationSaveDetail.class);
			// Narrowed to an int, so the save screen has to read it as an int extra.
			intent.putExtra("id", (int) mMedication.getId());
			intent.putExtra("medicationName", mMedication.getName());
			// Tells the save screen which page started it.
			intent.putExtra("activitySource", "MedicationDetail");
			intent.putExtra("sessionId", mSessionId);
			startActivity(intent);
		}
	}
}
