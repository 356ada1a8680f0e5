/*
 * Routes two kinds of search intent. A picked suggestion is resolved to its term row through the
 * provider's suggestion URI and handed to openTerm. A typed query fills a result list whose term
 * types are kept in mTermTypes, in step with the list rows. openTerm maps the term type to a
 * detail screen; for a specialty it sets the base activity's provider fields and shows the
 * location dialog instead, and the screen must then stay open until onDismiss.
 */
package com.lornetra.talriLia.view.search;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.adapter.SearchResultsAdapter;
import com.lornetra.talriLia.model.SearchResultItem;
import com.lornetra.talriLia.provider.MedicalTermsProvider;
import com.lornetra.talriLia.view.disease.DiseaseDetail;
import com.lornetra.talriLia.view.med.MedicationView;
import com.lornetra.talriLia.view.procedure.ProcedureView;
import com.lornetra.talriLia.view.symptom.SymptomCauses;

import java.util.ArrayList;

/**
 * The app's searchable activity: a picked suggestion (ACTION_VIEW with the term's row id) opens
 * its symptom, condition, procedure or medication, or a specialty's doctors after the location
 * dialog; a submitted query (ACTION_SEARCH) lists the matching terms of MedicalTermsProvider, and
 * a picked row opens the same way.
 */
public class GlobalSearch extends TalriliaBaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Term type of each result row, in the same order as the adapter's items; showResults clears
	 * and refills it so onItemClick can look a type up by position.
	 */
	private ArrayList<String> mTermTypes = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that onDismiss later checks this intent's action, not the
		// one the activity was created with.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			// Appends the picked row's last path segment to the suggestion query path, so the
			// provider is asked for that single term; data ending in 42 gives a URI ending in
			// search_suggest_query/42.
			Uri term = Uri.parse("content://" + MedicalTermsProvider.AUTHORITY + "/"
					+ SearchManager.SUGGEST_URI_PATH_QUERY + "/" + intent.getData().getLastPathSegment());
			Cursor cursor = getContentResolver().query(term, null, null, null, null);
			// Stays null when the cursor is null or empty; the screen then finishes without
			// opening anything, because null is not "5".
			String termType = null;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					termType = cursor.getString(cursor.getColumnIndexOrThrow("term_type"));
					openTerm(termType, cursor.getLong(cursor.getColumnIndexOrThrow("term_id")));
				}
				cursor.close();
			}
			// a specialty's location dialog shows on this screen, which then closes with it (onDismiss)
			if (!"5".equals(termType)) {
				finish();
			}
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			showResults(intent.getStringExtra(SearchManager.QUERY));
		}
	}

	private void showResults(String query) {
		ArrayList<SearchResultItem> items = new ArrayList<SearchResultItem>();
		mTermTypes.clear();
		// The query text goes in selectionArgs with no selection string, so how it matches is left
		// to the provider.
		Cursor cursor = getContentResolver().query(MedicalTermsProvider.CONTENT_URI, null, null, new String[] { query }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				items.add(new SearchResultItem(
						cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)),
						cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)),
						cursor.getInt(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_ICON_1)),
						cursor.getLong(cursor.getColumnIndexOrThrow("term_id"))));
				mTermTypes.add(cursor.getString(cursor.getColumnIndexOrThrow("term_type")));
			}
			cursor.close();
		}
		ListView listView = (ListView) findViewById(R.id.search_results_list);
		// The no-results view shows whenever the adapter is empty, including when the cursor was
		// null.
		listView.setEmptyView(findViewById(R.id.search_no_results));
		listView.setAdapter(new SearchResultsAdapter(this, R.layout.search_result_list_item, items));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the suggestion path finishes here; a result list opened by ACTION_SEARCH stays open
		// so another row can be picked after the dialog closes.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's position indexes mTermTypes, and the row's list id is passed on as the term
		// id.
		openTerm(mTermTypes.get(position), id);
	}

	/** term_type: 1 symptom, 2 condition, 3 procedure, 4 medication, 5 specialty. */
	private void openTerm(String termType, long termId) {
		Intent intent;
		if ("1".equals(termType)) {
			intent = new Intent(this, SymptomCauses.class);
			intent.putExtra("symptomId", termId);
			intent.putExtra("GLOBAL_SEARH", true);
		} else if ("2".equals(termType)) {
			intent = new Intent(this, DiseaseDetail.class);
			intent.putExtra("diseaseId", termId);
		} else if ("3".equals(termType)) {
			intent = new Intent(this, ProcedureView.class);
			intent.putExtra("procedureId", termId);
		} else if ("4".equals(termType)) {
			intent = new Intent(this, MedicationView.class);
			intent.putExtra("medicationId", termId);
		} else if ("5".equals(termType)) {
			// as the home's doctors tile: asks where, then the specialty list opens this specialty there
			mProviderCategory = 1;
			mSpecialtyDeepLink = termId;
			showDialog(LOCATION_DIALOG_ID);
			// Returns before the shared sessionId and startActivity steps, because the opening
			// happens after the location dialog.
			return;
		} else {
			// A null or unknown term type opens nothing.
			return;
		}
		// Every detail screen gets the current session id from the base activity.
		intent.putExtra("sessionId", mSessionId);
		startActivity(intent);
	}
}
