/*
 * onCreate loads the procedure for the procedureId extra from sDbHelper, fills the page and sends
 * the three buttons to onClick. Find-a-doctor stores mProviderCategory before showDialog(1). The
 * overridden showProviders, when the base activity calls it, adds that category and this
 * procedure's id to the search.
 */
package com.lornetra.talriLia.view.procedure;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.model.Procedure;
import com.ralvanix.tpi.analytics.AnalyticsService;

/**
 * A procedure's page: its description, common complications and specialists, with links to the
 * choosing-wisely advice, finding a doctor and saving it to the user's procedures.
 */
public class ProcedureView extends TalriliaBaseActivity implements View.OnClickListener {

	/**
	 * -1 when the extra is missing.
	 */
	long mProcedureId;
	Procedure mProcedure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.procedure_detail);

		Bundle extras = getIntent().getExtras();
		// getLong matches only a long extra; ProceduresView puts the row id as a long.
		mProcedureId = (extras != null) ? extras.getLong("procedureId", -1) : -1;
		mProcedure = sDbHelper.getProcedure(mProcedureId);
		// When no procedure exists for the id, including the -1 fallback, the screen closes before
		// any view is filled or any listener is set.
		if (mProcedure == null) {
			finish();
			return;
		}
		setTitle(getString(R.string.talrilia_procedure) + " - " + mProcedure.getName());

		((TextView) findViewById(R.id.procedure_name)).setText(mProcedure.getName());
		((TextView) findViewById(R.id.procedure_description)).setText(mProcedure.getDescription());
		((TextView) findViewById(R.id.procedure_complications)).setText(mProcedure.getCommonComplications());
		((TextView) findViewById(R.id.procedure_specialists)).setText(sDbHelper.getProcedureSpecialties(mProcedureId));

		View choosingWisely = findViewById(R.id.btn_procedure_choosing_wisely);
		choosingWisely.setOnClickListener(this);
		// Hidden when the content is null or empty.
		choosingWisely.setVisibility(TextUtils.isEmpty(mProcedure.getDoINeedContent()) ? View.GONE : View.VISIBLE);
		findViewById(R.id.btn_procedure_find_doctor).setOnClickListener(this);
		findViewById(R.id.btn_procedure_save).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the screen, so each visit is recorded, not only the
		// first creation.
		captureData("procedure_show", mProcedureId, "", null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics receives the id as a decimal string.
		AnalyticsService.showProcedureDetailScreen(this, Long.toString(mProcedureId));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_procedure_choosing_wisely:
				Intent wisely = new Intent(this, ProcedureChoosingWiselyView.class);
				wisely.putExtra("procedureId", mProcedureId);
				wisely.putExtra("sessionId", mSessionId);
				startActivity(wisely);
				break;
			case R.id.btn_procedure_find_doctor:
				// category 4 leads through the location dialog to where-to-get-care
				mProviderCategory = 4;
				showDialog(1);
				break;
			case R.id.btn_procedure_save:
				Intent save = new Intent(this, ProcedureSaveDetail.class);
				// The save screen gets the procedure's id and name, the same extras
				// SavedProcedures sends for an existing row.
				save.putExtra("id", mProcedure.getId());
				save.putExtra("name", mProcedure.getName());
				save.putExtra("sessionId", mSessionId);
				startActivity(save);
				break;
			default:
				break;
		}
	}

	@Override
	protected void showProviders(Location location, String search) {
		// Adds the stored category and this procedure's id to the base class's four-argument
		// search.
		showProviders(location, search, mProviderCategory, mProcedureId);
	}
}
