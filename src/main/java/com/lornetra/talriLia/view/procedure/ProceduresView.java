/*
 * The adapter is built once from sDbHelper.fetchProcedures(). Each keystroke runs its filter, and
 * when filtering ends the listener sets the reported adapter back on the list. A row click passes
 * the row id as procedureId to ProcedureView.
 */
package com.lornetra.talriLia.view.procedure;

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
import com.lornetra.talriLia.adapter.ProceduresListAdapter;

/**
 * The procedures of the content database in one list, filtered by the typed text; a procedure
 * opens its page.
 */
public class ProceduresView extends TalriliaBaseActivity implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private ProceduresListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.procedures_main);
		EditText filterText = (EditText) findViewById(R.id.filter_box);
		mListView = (ListView) findViewById(R.id.procedures_list);

		mAdapter = new ProceduresListAdapter(this, R.layout.list_item_1, sDbHelper.fetchProcedures());
		mAdapter.setOnListFilteredListener(new OnListFilteredListener() {
			@Override
			public void onListFiltered(ListAdapter adapter) {
				// Setting the reported adapter on the list again makes the ListView redraw with
				// the filtered rows.
				mListView.setAdapter(adapter);
			}
		});
		mListView.setAdapter(mAdapter);
		// Fast scroll adds a drag thumb for moving through the full procedure list.
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);

		filterText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, including a cleared box, which passes an empty string.
				mAdapter.getFilter().filter(s);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Recorded on every start, with 0 as the id since no single procedure is involved.
		captureData("procedures_list", 0, "", null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ProcedureView.class);
		// id is the adapter's row id, a long, which ProcedureView reads with getLong.
		intent.putExtra("procedureId", id);
		intent.putExtra("sessionId", mSessionId);
		startActivity(intent);
	}
}
