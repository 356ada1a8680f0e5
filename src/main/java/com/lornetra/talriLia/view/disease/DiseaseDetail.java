/*
 * Reads the condition id, a rank and a complaint id from the intent extras, loads the condition
 * from sDbHelper, and closes itself if the condition is missing. onStart logs a disease_show event
 * and onResume reports the screen to AnalyticsService. onClick routes each button to another
 * screen, passing the disease id and mSessionId along. Further reading is fetched off the main
 * thread by FurtherReadingTask before its screen opens.
 */
package com.lornetra.talriLia.view.disease;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.common.util.InteliHealthUtil;
import com.lornetra.talriLia.model.Disease;
import com.lornetra.talriLia.model.DiseaseInteliHealth;
import com.ralvanix.tpi.analytics.AnalyticsService;

import java.util.HashMap;

/**
 * A condition's page: its description, symptoms and treatment, with links to its tests, its
 * medications, further reading, finding care and saving it to the user's conditions.
 */
public class DiseaseDetail extends TalriliaBaseActivity implements View.OnClickListener {

	long mDiseaseId;
	Disease mDisease;
	int mMspRank;
	int mChiefComplaintNameId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disease_detail);

		Bundle extras = getIntent().getExtras();
		// -1 marks an absent id or rank, while a missing CHIEF_COMPLAINT_NAME_ID reads as 0.
		mDiseaseId = (extras != null) ? extras.getLong("diseaseId", -1) : -1;
		mMspRank = (extras != null) ? extras.getInt("MSP_RANK", -1) : -1;
		mChiefComplaintNameId = (extras != null) ? extras.getInt("CHIEF_COMPLAINT_NAME_ID") : 0;
		// Looked up even for -1; a null result ends the activity before any view is filled.
		mDisease = sDbHelper.getDisease(mDiseaseId);
		if (mDisease == null) {
			finish();
			// Returning here keeps the rest of onCreate from using the null disease.
			return;
		}
		setTitle(getString(R.string.talrilia_condition) + " - " + mDisease.getName());

		((TextView) findViewById(R.id.disease_name)).setText(mDisease.getName());
		((TextView) findViewById(R.id.disease_description)).setText(mDisease.getDescription());
		((TextView) findViewById(R.id.disease_symptoms)).setText(mDisease.getSymptoms());
		((TextView) findViewById(R.id.disease_treatment)).setText(mDisease.getTreatment());

		findViewById(R.id.btn_disease_tests).setOnClickListener(this);
		findViewById(R.id.btn_disease_medications).setOnClickListener(this);
		findViewById(R.id.btn_disease_find_care).setOnClickListener(this);
		findViewById(R.id.btn_disease_save).setOnClickListener(this);
		View furtherReading = findViewById(R.id.btn_disease_further_reading);
		furtherReading.setOnClickListener(this);
		// The link shows only when getHasInteliHealth is exactly 1; any other value hides it.
		furtherReading.setVisibility(mDisease.getHasInteliHealth() == 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A condition reached from the symptom checker carries its rank among the causes.
		captureData("disease_show", mDiseaseId, "", mMspRank >= 0
				? "msp_rank=" + mMspRank + "&chief_complaint_name_id=" + mChiefComplaintNameId : null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from a child screen reports the view again.
		AnalyticsService.showConditionDetailScreen(this, Long.toString(mDiseaseId));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_disease_tests:
				Intent tests = new Intent(this, DiseaseTestsView.class);
				tests.putExtra("diseaseId", mDiseaseId);
				// Every child screen receives mSessionId alongside the disease id.
				tests.putExtra("sessionId", mSessionId);
				startActivity(tests);
				break;
			case R.id.btn_disease_medications:
				Bundle medications = new Bundle();
				medications.putLong("diseaseId", mDiseaseId);
				medications.putString("sessionId", mSessionId);
				// Medications get the same two keys, but in a Bundle passed to
				// launchOrUpdateMedications rather than in an Intent.
				launchOrUpdateMedications(medications);
				break;
			case R.id.btn_disease_further_reading:
				// A new task is built on each tap, because an AsyncTask can be executed only once.
				new FurtherReadingTask().execute();
				break;
			case R.id.btn_disease_find_care:
				// category 3 leads through the location dialog to where-to-get-care
				mProviderCategory = 3;
				showDialog(1);
				break;
			case R.id.btn_disease_save:
				Intent save = new Intent(this, DiseaseSaveDetail.class);
				save.putExtra("id", mDisease.getId());
				save.putExtra("name", mDisease.getName());
				save.putExtra("sessionId", mSessionId);
				startActivity(save);
				break;
			default:
				break;
		}
	}

	@Override
	protected void showProviders(Location location, String search) {
		// Passes the current mProviderCategory and this disease id on to the four-argument
		// showProviders.
		showProviders(location, search, mProviderCategory, mDiseaseId);
	}

	/** Loads the further-reading sections from the service, then opens them. */
	class FurtherReadingTask extends AsyncTask<Void, Void, HashMap<String, DiseaseInteliHealth>> {
		@Override
		protected HashMap<String, DiseaseInteliHealth> doInBackground(Void... params) {
			try {
				// Runs on a background thread. Any exception is printed and turned into null,
				// which onPostExecute treats like an empty result.
				return InteliHealthUtil.getInteliHealthData((int) mDiseaseId);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(HashMap<String, DiseaseInteliHealth> furtherData) {
			// Both null and an empty map show the unavailable toast instead of opening an empty
			// screen.
			if (furtherData == null || furtherData.isEmpty()) {
				Toast.makeText(DiseaseDetail.this, R.string.further_reading_unavailable, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(DiseaseDetail.this, InteliHealth.class);
			intent.putExtra("diseaseId", mDiseaseId);
			intent.putExtra("sessionId", mSessionId);
			// The HashMap goes as a Serializable extra, so its DiseaseInteliHealth values must be
			// serializable too.
			intent.putExtra("furtherData", furtherData);
			startActivity(intent);
		}
	}
}
