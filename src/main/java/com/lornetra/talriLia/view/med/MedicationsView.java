/*
 * Lists medications, lets the user narrow them by typed or spoken text, and opens MedicationView
 * for a chosen entry. onResume builds the list from a database cursor: with a diseaseId extra it
 * shows medication classes as always-expanded groups, otherwise a flat list of all medications. A
 * TextWatcher on the filter box either re-queries the grouped cursors or runs the flat adapter's
 * filter on each change. onPause detaches the watcher, adapters and cursor, which onResume
 * rebuilds. Voice input arrives through onActivityResult and is written into the filter box, which
 * drives the same watcher.
 */
package com.lornetra.talriLia.view.med;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.appboy.Appboy;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.MedicationsListAdapter;
import com.lornetra.talriLia.adapter.OnListFilteredListener;

import java.util.List;

public class MedicationsView extends TalriliaBaseActivity {


	ListView mListView;
	ExpandableListView mExpandableListView;
	long mDiseaseId;
	String mAvailability;
	EditText mFilterTextField;
	MedicationsListAdapter mAdapter;
	private Cursor mCursor;
	protected GroupedMedicationsListAdapter mExpandableAdapter;
	/**
	 * Ties the speech recognizer request started in the click listener to the result checked in
	 * onActivityResult.
	 */
	private final int REQUEST_CODE = 1746;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.reset_button:
					// Clearing the text fires the filter watcher with empty text, which restores
					// the unfiltered list and fast scroll.
					mFilterTextField.setText("");
					break;
				case R.id.mic_button:
					// check to see if  a speech recognizer is available
					PackageManager pm = getPackageManager();
					// Asks the package manager whether any activity handles speech recognition
					// before launching one, so a device without a recognizer gets a message
					// instead of a failed start.
					List<ResolveInfo> activities = pm.queryIntentActivities(
							new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
					if (activities.size() > 0) {
						// start the speech activity
						Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						// Up to five candidate phrases may come back, but onActivityResult uses
						// only the first.
						intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
						startActivityForResult(intent, REQUEST_CODE);
						Toast.makeText(MedicationsView.this, R.string.loading_voice_recognizer, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MedicationsView.this, R.string.this_action_not_available, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}

		}
	};;
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listView, View view,
				int position, long id) {
			// Non-blank filter text is recorded with captureData before navigating, so the search
			// that led to the choice is captured; blank text is not recorded.
			if(mFilterTextField.getText().toString().trim().length() > 0)
				captureData("medications_list",   0, "", mFilterTextField.getText().toString().trim());
			Intent intent = new Intent(MedicationsView.this
					, MedicationView.class);
			// The row id from the cursor-backed adapter is passed as the medication id, together
			// with the session and disease ids.
			intent.putExtra("medicationId", id);
			intent.putExtra("sessionId", mSessionId);
			intent.putExtra("diseaseId", mDiseaseId);
			startActivity(intent);
		}
	};

	/**
	 * Setting the first recognised phrase as the box text triggers filterTextWatcher, so spoken
	 * input filters the list the same way typed input does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check to see that we got valid data
		if(requestCode==REQUEST_CODE && resultCode==MedicationsView.RESULT_OK && data !=null){
			// get the text that came back
			List<String> results = data.getStringArrayListExtra(
					RecognizerIntent.EXTRA_RESULTS);
			// if we got results, set the value in the edit box
			if(results!=null && results.size()>0)
				mFilterTextField.setText(results.get(0));
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medications_main);
		mFilterTextField = (EditText) findViewById(R.id.filter_box);
		mFilterTextField.setEnabled(false);
		mFilterTextField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_drugs_32, 0);
		mFilterTextField.setEnabled(true);
		ImageButton resetButton = (ImageButton) findViewById(R.id.reset_button);
		ImageButton micButton = (ImageButton) findViewById(R.id.mic_button);

		resetButton.setOnClickListener(clickListener);
		micButton.setOnClickListener(clickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unhooking the watcher first keeps text changes away from adapters and a cursor that are
		// about to be detached and closed; onResume adds it back after rebuilding them.
		mFilterTextField.removeTextChangedListener(filterTextWatcher);
		findViewById(R.id.search_bar).setVisibility(View.GONE);
		if (mListView != null)
			mListView.setAdapter(null);

		if (mExpandableListView != null)
			mExpandableListView.setAdapter((ExpandableListAdapter) null);

		if (mCursor != null)
			mCursor.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this, 
				"medication_list_viewed", 
				new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
			@Override
			public void onCustomLogWithOptionalTestingSupportCompleted() {

				Appboy.getInstance(MedicationsView.this).logCustomEvent("medication_list_viewed");
			}
		});
		
		// A missing extras bundle is treated as empty, so mDiseaseId falls back to -1.
		Bundle extras = getIntent().getExtras();
		extras = extras != null ? extras : new Bundle();
		// -1 means no disease: the else branch shows all medications in a flat list, while any
		// other id shows that disease's medication classes as groups, narrowed by the optional
		// availability string.
		mDiseaseId = extras.getLong("diseaseId", -1);
		mAvailability = null;
		if (mDiseaseId != -1) {
			mAvailability = extras.getString("medicationAvailability");
			mCursor = sDbHelper.getMedicationClassesForDiseaseCursor(mDiseaseId, mAvailability);
			mExpandableAdapter = new GroupedMedicationsListAdapter(this,
					mCursor,
					R.layout.expandable_list_header,
					new String[]{"print_class"},
					new int[]{R.id.list_header_title},
					R.layout.expandable_list_item,
					new String[]{"name"},
					new int[]{R.id.text_1}
			);
			findViewById(R.id.expandable_medications_list).setVisibility(View.VISIBLE);
			findViewById(R.id.medications_list).setVisibility(View.GONE);
			mExpandableListView = (ExpandableListView) findViewById(R.id.expandable_medications_list);
			mExpandableListView.setAdapter(mExpandableAdapter);

			// Every group is expanded once the adapter is set, and the group click listener below
			// returns true so a tap on a header is consumed and groups cannot be collapsed.
			for (int x = 0; x < mExpandableAdapter.getGroupCount(); x++) {
				mExpandableListView.expandGroup(x);
			}
			mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent,
						View view,
						int groupPosition,
						int childPosition,
						long id) {
					Intent intent = new Intent(MedicationsView.this
							, MedicationView.class);
					// Here id is the id of the tapped child row, taken from that group's child
					// cursor.
					intent.putExtra("medicationId", id);
					intent.putExtra("sessionId", mSessionId);
					intent.putExtra("diseaseId", mDiseaseId);
					startActivity(intent);
					return true;
				}
			});
			mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
					return true;
				}
			});
		} else {
			mCursor = sDbHelper.getMedicationsCursor();
			mAdapter = new MedicationsListAdapter(this,
					R.layout.list_item_1,
					mCursor,
					mDiseaseId,
					mAvailability,
					sDbHelper,
					new String[]{"name"},
					new int[]{R.id.text1});
			mListView = (ListView) findViewById(R.id.medications_list);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(itemClickListener);
			mListView.setFastScrollEnabled(true);
			mListView.clearDisappearingChildren();
			mListView.requestFocus();
			// When the adapter finishes filtering it hands back a list adapter, which replaces the
			// one on the ListView.
			mAdapter.setOnListFilteredListener(new OnListFilteredListener() {
				@Override
				public void onListFiltered(ListAdapter filteredView) {
					mListView.setAdapter(filteredView);
				}
			});
		}
		
		// re-apply any filter text that is already entered
		mFilterTextField.addTextChangedListener(filterTextWatcher);
		// Writing the same text back fires onTextChanged, so a filter kept in the box across a
		// pause is applied to the freshly built adapter; only text of two or more characters is
		// re-applied.
		if(mFilterTextField.getText().toString().length()>1){
			mFilterTextField.setText(mFilterTextField.getText().toString());
		}
		
		findViewById(R.id.search_bar).setVisibility(View.VISIBLE);
		AnalyticsService.showMedicationsListScreen(this);
	}
	
	
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fast scroll is turned off while any filter text is present and turned on again once
			// the text is empty.
			if (!TextUtils.isEmpty(s)) {
				if (mExpandableListView != null) 
					mExpandableListView.setFastScrollEnabled(false);
				else
					mListView.setFastScrollEnabled(false);
			}
			if (mExpandableAdapter != null) {
				// Empty text re-queries the full class cursor for the disease; any other text gets
				// a filtered one.
				Cursor filterCursor = TextUtils.isEmpty(s) ? sDbHelper.getMedicationClassesForDiseaseCursor(mDiseaseId, mAvailability)
						: sDbHelper.getFilteredMedicationClassesForDiseaseCursor(mDiseaseId, mAvailability, s);
				// The filter is stored before changeCursor so that, when the groups are
				// re-expanded, getChildrenCursor builds each child cursor with the new text.
				mExpandableAdapter.setFilterText(s);

				//closing old cursor, because don't need it anymore
				mExpandableAdapter.getCursor().close();

				mExpandableAdapter.changeCursor(filterCursor);
				// Swapping the cursor rebuilds the groups, so each one is expanded again to keep
				// the list fully open.
				for (int x = 0; x < mExpandableAdapter.getGroupCount(); x++) {
					mExpandableListView.expandGroup(x);
				}
			}
			else {
				// Flat list path: filtering runs through the adapter's Filter, and the result
				// arrives through the OnListFilteredListener set in onResume.
				mAdapter.getFilter().filter(s);
			}

			if (TextUtils.isEmpty(s)) {
				if (mExpandableListView != null) 
					mExpandableListView.setFastScrollEnabled(true);
				else
					mListView.setFastScrollEnabled(true);
			}
		}};

		/**
		 * Cursor tree adapter whose groups come from the class cursor and whose children are
		 * queried per group on demand, narrowed by the current filter text when one is set.
		 */
		class GroupedMedicationsListAdapter extends SimpleCursorTreeAdapter {
			
			private CharSequence mFilterText;
			
			public GroupedMedicationsListAdapter(Context context, Cursor cursor, int groupLayout,
					String[] groupFrom, int[] groupTo, int childLayout,
					String[] childrenFrom, int[] childrenTo) {
				super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
			}

			@Override
			protected Cursor getChildrenCursor(Cursor parentCursor) {
				// Uses the group's print_class column as the class name; getColumnIndexOrThrow
				// throws if the group cursor lacks that column.
				String groupName = parentCursor.getString(parentCursor.getColumnIndexOrThrow("print_class"));
				return  TextUtils.isEmpty(mFilterText) ? sDbHelper.getMedicationsByClassForDiseaseCursor(mDiseaseId, mAvailability, groupName)
						: sDbHelper.getFilteredMedicationsByClassForDiseaseCursor(mDiseaseId, mAvailability, groupName, mFilterText);
			}
			
			public void setFilterText(CharSequence filterText) {
				mFilterText = filterText;
			}

		}



		@Override
		protected void onStart() {
			super.onStart();
			// Records the screen view with captureData on every start, with no filter text.
			captureData("medications_list", 0, "", null);
		}
}
