/*
 * Lets a member pick a saved condition and edit its date, doctor and notes, then save it or remove
 * it. onResume reads the "id" and "name" intent extras. An id of -1 loads the saved conditions
 * into a filterable list, and any other non-negative id opens the edit form once. Tapping a list
 * row and arriving with an id both go through nameSelectedShowEditScreen, which fills the form
 * from the saved item with the same name and records the id and name in mEditableItemId and
 * mEditableItemName. saveClick and removeClick read the saved conditions again, act on the entries
 * that match those fields, start the document service with command 1, and finish the activity on
 * success.
 */
package com.lornetra.talriLia.view.disease;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.appboy.Appboy;
import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.MyApplication;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.DiseasesListAdapter;
import com.lornetra.talriLia.model.Disease;
import com.lornetra.talriLia.my.ConditionDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.DocumentDatabase.DatabaseChangeListener;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem.MyTalriliaDataItemListener;
import com.lornetra.talriLia.my.MyTalriliaDocument.DOCUMENT_TYPE;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.talrilia.auth.AuthCore;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class DiseaseSaveDetail extends TalriliaBaseActivity {


	/**
	 * Set by nameSelectedShowEditScreen. It is shown as the title when no saved item matches, and
	 * removeClick uses it to match items by name.
	 */
	String mEditableItemName;
	/**
	 * saveClick copies this into the saved item, and viewClick passes it as "diseaseId".
	 * removeClick ignores an id of zero when matching, so such items can only match by name.
	 */
	int mEditableItemId; // might be zero for user defined conditions
	/**
	 * Keeps later onResume calls from refilling the form. Without it, coming back from the screen
	 * opened by viewClick would reload the saved values over anything typed since.
	 */
	boolean mFormLoaded;
	Button mMyiTriageBtn;
	Button removeBtn;
	TextView save_detail_name_display;
	TextView save_detail_date_display;
	EditText et_doctor;
	EditText et_notes;

	/**
	 * Visible until the user types in the filter box or the edit form opens. chooseDate does
	 * nothing while it is visible.
	 */
	LinearLayout llShade;
	LinearLayout mSearchBar;
	/**
	 * Stays null until fillNameWorkFlowAdapterItemsListener builds it from the saved conditions.
	 */
	DiseasesListAdapter mAdapter;
	ListView mListView;
	EditText mFilterText;
	/**
	 * Inflated once. onTextChanged removes it and adds it back on each change so its label carries
	 * the latest filter text.
	 */
	View mFooterHolder;


/** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.symptom_save_detail);
    
    setTitle(R.string.new_condition);
    
	save_detail_date_display = (TextView) findViewById(R.id.dateText);
	save_detail_name_display = (TextView) findViewById(R.id.save_detail_name_display);
	et_doctor = (EditText) findViewById(R.id.et_doctor);
	et_notes = (EditText) findViewById(R.id.notesTexts);
	
	mMyiTriageBtn = (Button) findViewById(R.id.myi_view_btn);
	removeBtn = (Button) findViewById(R.id.myi_btn_remove);

	llShade = (LinearLayout) findViewById(R.id.shade);
	mSearchBar = (LinearLayout) findViewById(R.id.search_bar);
	mListView =  (ListView)findViewById(R.id.filterList);
	mFilterText = (EditText)findViewById(R.id.filter_box);
	// Inflated with no parent because it is only ever attached as a list footer.
	mFooterHolder = getLayoutInflater().inflate(R.layout.diseases_footer, null);

}




@Override
protected void onDestroy() 
{
	// remove listener to avoid leak
    mFilterText.removeTextChangedListener(filterTextWatcher);
    super.onDestroy();
}



@Override
public void onResume() 
{
    super.onResume();
    
    AnalyticsService.showConditionSaveDetailScreen(this, Long.toString(mEditableItemId));
    
    // get new id or updated id from caller if we get called again
    
    int id = getIntent().getIntExtra("id", 0);
    String name = getIntent().getStringExtra("name");
    // Adding a new condition. The saved names are fetched asynchronously and fill the list when
    // they arrive, and this happens on every resume, not just the first.
    if (id == -1) // add new condition 
    {
		// get the full list of names from the database
    	final DocumentDatabase storageIn = new DocumentDatabase(this);
    	storageIn.getSavedDataItemsAsync(AuthCore.getInstance().getMemberId(), DOCUMENT_TYPE.CONDITION, fillNameWorkFlowAdapterItemsListener);

    }
    else if (id >=0 && !mFormLoaded) // take us to the details screen, once
    {
    	// Set before the call because the intent keeps the same id across resumes.
    	mFormLoaded = true;
    	nameSelectedShowEditScreen(id, name);
    }
   
}


@Override
protected synchronized void onStart() {
    super.onStart();

 
}	
/**
 * Watch for typing in the filter edit text
 * - update the list view 
 * - while typing, show the list
 * 
 */
TextWatcher filterTextWatcher = new TextWatcher() {

	// Only logs the filter text, the list visibility and the adapter's row count.
	public void afterTextChanged(android.text.Editable s) {
		Log.d("MARK", "filter: " + s.toString() + ", " + mListView.getVisibility() + ", size:" + mAdapter.getCount());
	}	
	
	public void beforeTextChanged(CharSequence s, int start, int count, int after){
		if (s == null)
			return;
		// When the text before the change equals this literal, a drawable is placed at the right
		// end of the filter box.
		if (s.toString().equals("winsto"))
			mFilterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_diseases_32, 0);
	}

	public void onTextChanged(CharSequence s, int start, int before, int count){
		// The first keystroke reveals the list and hides the shade.
		if (mListView.getVisibility() != View.VISIBLE)
		{
			mListView.setVisibility(View.VISIBLE);
			llShade.setVisibility(View.GONE);
		}
		
		if (mAdapter != null && mAdapter.getFilter() != null)
		{
			if (s != null)
				{
				// Trimmed so surrounding spaces don't change the filter result. The trimmed text
				// also goes into the footer label.
				s = s.toString().trim();
				mAdapter.getFilter().filter(s);
				}
		}
		
		// The label sits in the second child of the footer's first child. Typing "asthma " makes
		// it read the add_new_condition string followed by: "asthma".
		mListView.removeFooterView(mFooterHolder);
		LinearLayout footer = (LinearLayout)((LinearLayout)mFooterHolder).getChildAt(0);
		TextView footerText = (TextView)footer.findViewById(R.id.dm_tv_footer);
		TextView footerText2 = (TextView)footer.getChildAt(1);
		footerText2.setText(getString(R.string.add_new_condition) + ": \"" + s + "\"");
		mListView.addFooterView(mFooterHolder);
	}

};


/**
 *  user touched a row bring this update window up to edit the notes
 *  date and doctor
 */
final void nameSelectedShowEditScreen(int id, final String name)
{
	// Hides the search UI, enables editing of doctor and notes, then reads the saved conditions to
	// fill the form.
	Log.d("MARK", "nameSelectedShowEditScreen: " + id + ", " + name);
    llShade.setVisibility(View.GONE);
    mSearchBar.setVisibility(View.GONE);
    mListView.setVisibility(View.GONE);
    // give focus to doctor and notes for editing
    et_doctor.setFocusableInTouchMode(true);
    et_doctor.setFocusable(true);
    et_notes.setFocusableInTouchMode(true);
    et_notes.setFocusable(true);

	// The filter box may still hold focus after a row tap, so the keyboard is closed explicitly.
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
	
	// The spinner stays up until the saved items have been read. The user can cancel it.
	final ProgressDialog dialog = new ProgressDialog(mContext);
	dialog.setCancelable(true);
	dialog.setMessage(getString(R.string.configuring));
	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	dialog.show();

	final DocumentDatabase storageIn = new DocumentDatabase(this);

	
	storageIn.getSavedDataItemsAsync(AuthCore.getInstance().getMemberId(), DOCUMENT_TYPE.CONDITION, 
			
			new MyTalriliaDataItemListener()
			{
				// Stays false when no saved item has exactly this name, which marks the condition
				// as not yet saved.
				boolean isSaved = false;
				
				public void onNoKey1()
				{
				}
				
				public void onDocumentsRead(List<MyTalriliaDataItem> items) 
			    {
					

					for (MyTalriliaDataItem item : items)
					{
						Log.d("MARK", "checking to see if this item (" + item.getName() +") matches " + name);
						// The name comparison is case-sensitive. Only the first matching item
						// fills the form, because the break stops the scan.
						if (item.getName().equals(name))
						{
							isSaved = true;
							ConditionDataItem disease = (ConditionDataItem)item;
							
							save_detail_name_display.setText(disease.getName());
							et_notes.setText(disease.getmNotes());
							et_doctor.setText(disease.getmDoctor());
							// The date string is shown exactly as stored. chooseDate expects it in
							// MM/dd/yyyy form.
							save_detail_date_display.setText(disease.getmDate());
								  
							save_detail_name_display.setVisibility(View.VISIBLE);
							save_detail_name_display.setText(disease.getName());
							save_detail_name_display.setSelected(true);		// kicks on marquee for long text
							
							break;
						}
					}
					dialog.dismiss();
					// With no match, the remove button is hidden and the title shows
					// mEditableItemName, which the end of this method sets to the selected name.
					if (!isSaved)
					{
						removeBtn.setVisibility(View.GONE);
						save_detail_name_display.setText(mEditableItemName);

					}
					
					// The view button appears only for a positive id that also has a saved match.
					// A zero id or an unsaved condition is recorded as a custom edit with id 0.
					if (mEditableItemId > 0 && isSaved)
					{
						mMyiTriageBtn.setVisibility(View.VISIBLE);
						captureData("my_conditions", mEditableItemId, "edit_screen_talrilia", "");
					}
					else
					{
						mMyiTriageBtn.setVisibility(View.GONE);
						captureData("my_conditions", 0, "edit_screen_custom", "");
					}
					
			    }
			});

	// capture in case they press save or delete
	mEditableItemId =  id;
	mEditableItemName = name;
}

/**
 *  pop up a date picker and let the user change the date.
 */

public void chooseDate(View v) {

// Ignored while the shade is showing, that is, before the edit form has opened.
if (llShade.getVisibility() == View.VISIBLE)
	return;

Date date = null;
// Text in MM/dd/yyyy form is parsed. Empty or unparseable text falls back to today's date.
if (save_detail_date_display.getText().length() > 0)
{
	java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("MM/dd/yyyy");
	try {
		
		date = format.parse(save_detail_date_display.getText().toString());
	} catch (ParseException e) {
		e.printStackTrace();
		date = new Date();
	}
}
else
	date = new Date();

// The dialog wants a full year and a zero-based month. Date.getYear counts years since 1900, hence
// the +1900, while getMonth is already zero-based and getDate is the day of the month.
new DatePickerDialog(this, 
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker dp, int year, int month, int day) {

				Date today = new Date();
				// This deprecated constructor takes years since 1900, so 1900 is subtracted from
				// the picked year. The result is then formatted back as MM/dd/yyyy.
				Date selected = new Date(year-1900, month, day);
			
				if (selected.before(today))
				{
					int todayYear = today.getYear() + 1900;
					today.getMonth();
					today.getDate();
				}
							
				java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("MM/dd/yyyy");
				save_detail_date_display.setText(format.format(selected).toString());
			}
		},
	   
		date.getYear() + 1900, date.getMonth(), date.getDate()).show();

 
}


/** 
 * Remove from MyiTriage collection
 * @param v
 */

public void removeClick(View v) {

	// The fields are copied into finals so the asynchronous callback below can compare against
	// them.
	captureData("disease_details", mEditableItemId, "remove", "");
	final int editableItemId = mEditableItemId;
	final String editableItemName = mEditableItemName;
	
	
	final ProgressDialog dialog = new ProgressDialog(mContext);
	dialog.setCancelable(true);
	dialog.setMessage(getString(R.string.removing));
	Log.d("progressBar", "removeClick ..." );
	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	dialog.setProgress(0);
	dialog.setMax(100);
	dialog.show();

	// Removal uses the application context, unlike nameSelectedShowEditScreen, which uses the
	// activity.
	final DocumentDatabase storageIn = new DocumentDatabase(getApplicationContext());
	final String profileId = AuthCore.getInstance().getMemberId();

	storageIn.getSavedDataItemsAsync(profileId, DOCUMENT_TYPE.CONDITION, 
		new MyTalriliaDataItemListener()
		{
			public void onNoKey1()
			{
			}
			
			public void onDocumentsRead(List<MyTalriliaDataItem> items) 
		    {
				dialog.setMessage(getString(R.string.removing));
				Log.d("progressBar", "removeClick ... gotItems" );
				// The same listener is passed for every matching item.
				DatabaseChangeListener listener = new DatabaseChangeListener() 
				{
					public void onChangeCompleted() 
					{
		            	// Success and failure both start the document service with command 1. Only
		            	// success dismisses the spinner through this path, records the removal and
		            	// finishes the activity.
		            	Intent intent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class);
		            	intent.putExtra("command", 1);
		            	startService(intent);

		            	Log.d("MARK", "deleted, lets finish");
		            	dialog.setMessage(getString(R.string.removing));
		        		Log.d("progressBar", "removeClick ... deleted" );

		            	dialog.dismiss();
		            	AnalyticsService.trackConditionUnsaved(getApplicationContext(), Long.toString(mEditableItemId));
		            	finish();
				    }
					
					// On failure the activity stays open after a toast, so the user can try again.
					public void problem()
					{	
		            	Intent intent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class);
		            	intent.putExtra("command", 1);
		            	startService(intent);

						dialog.dismiss();
						Toast toast = Toast.makeText(mContext,   R.string.problem_saving_try_again, Toast.LENGTH_SHORT  );
			        	toast.show();
							
					}
				};
							
		    	for (MyTalriliaDataItem item : items)
		    	{
		    		dialog.setMessage(getString(R.string.removing));
		    		Log.d("progressBar", "removeClick ... onDocumentsRead " + 0 );
		    		
		    		

		   			// && binds tighter than ||, so this reads as (ids equal and the id is
		   			// non-zero) or (names equal). An item whose name matches is flagged even if
		   			// its id differs.
		   			if (item.getId() == editableItemId && editableItemId != 0 || item.getName().equals(editableItemName)) // the thing to delete
		   			{
		   				dialog.setMessage(getString(R.string.removing));
			    		Log.d("progressBar", "removeClick ... onDocumentsRead " + 0 + " found");
			    		 
		   				Log.d("MARK", "lets delete");
		   				dialog.setMessage(getString(R.string.removing));
			    		Log.d("progressBar", "removeClick ... onDocumentsRead " + 0 + " found deleting");
		   	    		
		   				storageIn.flagDataItemAsDeleted(DOCUMENT_TYPE.CONDITION, item, profileId, listener);
		   			}
		    	}
		    	

			}

		});	
}

	
/**
 * save the entered condition details, replacing an existing entry of the same name
 */
public void saveClick(View v) {

	// Records the save attempt before any storage work starts.
	captureData("disease_details", mEditableItemId, "save", "");

	//Kochava app tracking
	MyApplication.kochavaEvent("Condition Save", null);

	//Elleno app tracking
	EllenoTrackingManager.uploadPurchase(this, EllenoTrackingManager.PurchaseEvent.EVENT2, 0.00, "USD");
	
	final ProgressDialog dialog = new ProgressDialog(mContext);
	dialog.setCancelable(true);
	dialog.setMessage(getString(R.string.saving));
	Log.d("progressBar", "saveClick ..." );
	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	dialog.setProgress(0);
	dialog.setMax(100);
	dialog.show();

	final DocumentDatabase storageIn = new DocumentDatabase(getApplicationContext());
	final String profileId = AuthCore.getInstance().getMemberId();
	String name = save_detail_name_display.getText().toString();
	
	storageIn.getSavedDataItemsAsync(profileId, DOCUMENT_TYPE.CONDITION, 
			
		new MyTalriliaDataItemListener()
		{
			public void onNoKey1()
			{
			}
			
			public void onDocumentsRead(List<MyTalriliaDataItem> items) 
			{
				boolean existing = false;

				// create the one to save
				final Disease disease = new Disease();
		    	// The item is built from the displayed name, and that name is the key for the
		    	// replace-or-insert choice below.
		    	disease.setName(save_detail_name_display.getText().toString());
		    	disease.setId(mEditableItemId);
		    	disease.setDate(save_detail_date_display.getText().toString());
		    	disease.setDoctor(et_doctor.getText().toString());
		    	disease.setNotes(et_notes.getText().toString());
				
		    	
				// Storage receives this ConditionDataItem, which carries the same values as the
				// Disease above.
				final ConditionDataItem item = new ConditionDataItem();
				item.setId(disease.getId());
				item.setName(disease.getName());
				item.setmNotes(disease.getNotes());
				item.setmDoctor(disease.getDoctor());
				item.setmDate(disease.getDate());
				

				DatabaseChangeListener listener = new DatabaseChangeListener() 
				{
					public void onChangeCompleted() 
					{
						// The closing steps touch the dialog and finish the activity, so they are
						// run through runOnUiThread once the custom event has been logged.
						final Runnable r = new Runnable() 
						{
				            public void run() 
				            {
				            	Intent intent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class);
				            	intent.putExtra("command", 1);
				            	startService(intent);
				            	dialog.dismiss();
				            	AnalyticsService.trackConditionSaved(getApplicationContext(), Long.toString(mEditableItemId));
				            	finish();
				            }
				        };
				        
				        // The "condition_saved" custom event is logged when the wrapper reports
				        // completion, and only then does r run.
				        AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(DiseaseSaveDetail.this, "condition_saved", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
				            @Override
				            public void onCustomLogWithOptionalTestingSupportCompleted() {
				                Appboy.getInstance(DiseaseSaveDetail.this).logCustomEvent("condition_saved");
				           		runOnUiThread(r);
				            }
				        });
				    }
					
					// Unlike removal, a failed save does not start the document service. The form
					// stays open for another try.
					public void problem()
					{
						dialog.dismiss();
						Toast toast = Toast.makeText(mContext,   R.string.problem_saving_try_again, Toast.LENGTH_SHORT  );
			        	toast.show();
						
					}
				};
			
		    	for (MyTalriliaDataItem key : items)
		    	{
		    		if (disease != null)
		        	{	
		    			// Every item with an equal name is replaced, not just the first. If two
		    			// items share the name, both are replaced and nothing is inserted.
		    			if (disease.getName().equals(key.getName()))
		    			{
		    				existing = true;
		    				
		    				storageIn.replaceDataItem(DOCUMENT_TYPE.CONDITION, key, item, profileId, listener);
		    			}
		        	}
		    	}
		    	
		    	
		    	// When no saved name matched, the condition is inserted as a new item.
		    	if (!existing)
		    	{

		    		storageIn.insertDataItem(item, profileId, listener );	
		    	}
		    	
				
			}
	    
	    
		});	
	
	// Runs right after the read is requested, not after it completes.
	dialog.setMessage(getString(R.string.saving));
}


/**
 * launch the MyiTriage disease data screen
 * 
 * @param v
 */
public void viewClick(View v) {

	captureData("disease_details", mEditableItemId, "view_in_talrilia", "");
	
	final Intent intent = new Intent(this, DiseaseDetail.class);
	// The id is widened to long for the "diseaseId" extra, and the session id is passed along with
	// it.
	intent.putExtra("diseaseId", (long)mEditableItemId);
	intent.putExtra("sessionId", mSessionId);
	startActivity(intent);
	
	
}




/**
 * Serves the add-new flow. Each call builds a fresh name/id index and a new adapter that replaces
 * any earlier one on the list.
 */
MyTalriliaDataItemListener fillNameWorkFlowAdapterItemsListener = new MyTalriliaDataItemListener()
{
	public void onNoKey1()
	{
	}
	
	public void onDocumentsRead(List<MyTalriliaDataItem> items) 
    {
    	AlphabeticIndexList adapterItems = new AlphabeticIndexList();

    	for (MyTalriliaDataItem item : items)
    	{
    		// Each saved item adds its name together with its id as a boxed Integer.
    		adapterItems.addItem(item.getName(), new Integer(item.getId()));
    	}
    	mAdapter = new DiseasesListAdapter(DiseaseSaveDetail.this, adapterItems, mFilterText);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(listViewItemClickListener);       
		
		// The text is cleared before the watcher is attached, so the clear does not trigger
		// filtering.
		mFilterText.removeTextChangedListener(filterTextWatcher);
		mFilterText.setText("");
		mFilterText.addTextChangedListener(filterTextWatcher);
		
    }

	


};


/**
 * user clicks on a condition in the list - position will be the position in the
 * list.. or -1 for add a new condition button
 */
AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {

	// The position is only logged. The selection is driven by the row id and the row's name text.
	public void onItemClick(AdapterView parent, final View v,
			int position, long id) 
	{
		// The keyboard is closed before switching from the list to the edit form.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
		
		Log.d("MARK", "onListener pos:" + position);
		// The row's id is the condition's id. The name is taken from the row's own text view.
		nameSelectedShowEditScreen((int) id, ((TextView)v.findViewById(R.id.dm_tv_name)).getText().toString());
	
	}
};




}
