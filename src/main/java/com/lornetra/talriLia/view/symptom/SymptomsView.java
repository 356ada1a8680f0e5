/*
 * Loads all symptoms from the shared database helper into a filterable adapter and narrows it on
 * each keystroke in the filter box; a tapped row opens the symptom causes screen with the session
 * id.
 */
package com.lornetra.talriLia.view.symptom;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.adapter.OnListFilteredListener;
import com.lornetra.talriLia.adapter.SymptomsListAdapter;

/**
 * All symptoms in one list, filtered by the text typed above it; a symptom opens its causes.
 */
public class SymptomsView extends TalriliaBaseActivity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private EditText mFilterText;
	private SymptomsListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.symptoms_main);
		mFilterText = (EditText) findViewById(R.id.filter_box);
		mListView = (ListView) findViewById(R.id.symptoms_list);

		mAdapter = new SymptomsListAdapter(this, R.layout.list_item_1, sDbHelper.fetchSymptoms());
		// When a filter pass finishes, the listener hands back an adapter, which is set on the
		// list so the narrowed rows show; clicks still come to this activity.
		mAdapter.setOnListFilteredListener(new OnListFilteredListener() {
			@Override
			public void onListFiltered(ListAdapter adapter) {
				mListView.setAdapter(adapter);
			}
		});
		mListView.setAdapter(mAdapter);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);

		mFilterText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, so each keystroke starts a new filter pass over the full
				// symptom list.
				mAdapter.getFilter().filter(s);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sent on every start, so coming back to this screen reports it again.
		captureData("symptoms_list", 0, "", null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, SymptomCauses.class);
		// The row id supplied by the adapter is passed on as the symptom id.
		intent.putExtra("symptomId", id);
		intent.putExtra("sessionId", mSessionId);
		startActivity(intent);
	}
}
