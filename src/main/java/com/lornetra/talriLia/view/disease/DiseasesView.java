/*
 * Loads every disease from the shared database helper once in onCreate and indexes each by name
 * and id for a fast-scrolling list. The adapter's filter follows the filter box on each keystroke.
 * A tapped row starts the detail screen with that row's id and the current session id. Each time
 * the screen becomes visible, an analytics event is recorded.
 */
package com.lornetra.talriLia.view.disease;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.adapter.DiseasesListAdapter;
import com.lornetra.talriLia.model.Disease;

/**
 * The conditions of the content database in one list, filtered by the typed text; a condition
 * opens its page.
 */
public class DiseasesView extends TalriliaBaseActivity implements AdapterView.OnItemClickListener {

	private DiseasesListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diseases_main);
		EditText filterText = (EditText) findViewById(R.id.filter_box);
		ListView listView = (ListView) findViewById(R.id.diseases_list);

		// Filled completely before the adapter is built, so the adapter starts from the full set
		// and later filtering only narrows what it shows without reading the database again.
		AlphabeticIndexList items = new AlphabeticIndexList();
		for (Disease disease : sDbHelper.fetchDiseases()) {
			items.addItem(disease.getName(), disease.getId());
		}
		mAdapter = new DiseasesListAdapter(this, items, filterText);
		listView.setAdapter(mAdapter);
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(this);

		filterText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit with the whole current text, not just the changed characters,
				// so deleting characters filters again from the full text.
				mAdapter.getFilter().filter(s);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		captureData("diseases_list", 0, "", null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, DiseaseDetail.class);
		// The row id the adapter reports for the tapped row is sent as the disease id.
		intent.putExtra("diseaseId", id);
		intent.putExtra("sessionId", mSessionId);
		startActivity(intent);
	}
}
