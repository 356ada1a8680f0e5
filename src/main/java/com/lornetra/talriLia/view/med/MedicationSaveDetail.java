/*
 * Shows one medication the member may save, edit or remove, and keeps its form in step with the
 * member's saved medication documents. onCreate finds the views and builds the dosage unit and
 * method pickers. Each onResume fills the form through prePopulateEditFields and then decides
 * through changeScreenDisplayBasedOnIfSavedOrNot whether the remove button shows. Saved documents
 * arrive asynchronously from DocumentDatabase, are cached in mItems, and are matched to the
 * screen's medication by id or by name. Save and remove each read the list again, pick the
 * matching entry, then insert, replace or flag it deleted, and finish the activity on success.
 */
package com.lornetra.talriLia.view.med;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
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
import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.MyApplication;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.SavedMedicationsListAdapter;
import com.lornetra.talriLia.model.Medication;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MedicationDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.talrilia.auth.AuthCore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The medication exists in two forms here: mMedication, loaded from the local medication table
 * through sDbHelper or rebuilt from a saved entry, and MedicationDataItem entries from the
 * member's saved documents.
 */
public class MedicationSaveDetail extends TalriliaBaseActivity {

	/**
	 * TALRILIA when mMedication has an id above 0, CUSTOM otherwise. It picks the title, the way
	 * the form is filled and the analytics label.
	 */
	public enum ItemType {
		CUSTOM,
		TALRILIA
	}

	/**
	 * Id passed to sDbHelper.getMedication. As an int field it starts at 0, and 0 or below means
	 * no known medication.
	 */
	int mMedicationId;
	ArrayList<Medication> mMedicationsEnc;
	ArrayList<MedicationDataItem> mMedications;
	Medication mMedication;
	/**
	 * When set, prePopulateEditFields takes the id from it, or if that id is 0, its JSON, key and
	 * name.
	 */
	MedicationDataItem mNameWorkFlowItem;
	ItemType mItemType;
	LinearLayout llShade;
	LinearLayout mSearchBar;
	ListView mListView;
	EditText mFilterText;
	/**
	 * Trimmed name fixed by prePopulateEditFields. saveClick compares it with saved names when
	 * mMedication has no positive id.
	 */
	String mOriginalName;
	String mMedicationName;
	View mFooterHolder;
	TextView save_detail_date_display;
	TextView save_detail_name_display;
	EditText et_doctor;
	EditText et_notes;
	EditText et_amount;
	TextView tv_unit;
	TextView tv_method;
	EditText et_frequency;
	Button removeBtn;
	Button mMyiTriageBtn;
	SavedMedicationsListAdapter mAdapter;
	/**
	 * Intent extra "activitySource". It is compared with "MedicationDetail" when no saved entry
	 * matches.
	 */
	String mActivitySource;
	/**
	 * Cache of the member's saved medication documents. The first read to finish fills it. Later
	 * lookups use it and skip another read while it is non-null.
	 */
	List<MyTalriliaDataItem> mItems;

	/**
	 * Index into R.array.medication_units of the picked unit, and likewise for methods on the next
	 * line. Both start at 0 and are written into the saved dosage.
	 */
	int mDosageUnitId;
	int mDosageMethodId;
	MedicationDosageDetailDialog mMedicationDosageDetailDialogUnit;
	MedicationDosageDetailDialogListener mMedicationDosageDetailDialogListenerUnit;
	MedicationDosageDetailDialog mMedicationDosageDetailDialogMethod;
	MedicationDosageDetailDialogListener mMedicationDosageDetailDialogListenerMethod;

	/**
	 * progressBar covers the saved-entry lookup, progressBar2 covers setup in onCreate,
	 * progressBar3 covers the saved-state check, and progressBar4 is shared by save and remove.
	 */
	ProgressDialog progressBar;
	ProgressDialog progressBar2;
	ProgressDialog progressBar3;
	ProgressDialog progressBar4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressBar2 = new ProgressDialog(this);
        progressBar2.setCancelable(false);
        progressBar2.setMessage(getString(R.string.loading));
        Log.d("progressBar", "Loading");
        progressBar2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar2.setProgress(0);
        progressBar2.setMax(100);
        progressBar2.show();
		Log.d("MARKTIME", "b0");
        // The full local medication list is loaded before the layout is set, while the spinner is
        // up.
        mMedicationsEnc = sDbHelper.getMedications();

        Log.d("MARKTIME", "b0");
        // setContentView must run before the findViewById calls below; otherwise they return null.
        setContentView(R.layout.medication_save_detail);
        save_detail_date_display = (TextView) findViewById(R.id.dateText);
        save_detail_name_display = (TextView) findViewById(R.id.save_detail_name_display);
        et_doctor = (EditText) findViewById(R.id.et_doctor);
        et_notes = (EditText) findViewById(R.id.notesTexts);
        mMyiTriageBtn = (Button) findViewById(R.id.myi_view_btn);
        removeBtn = (Button) findViewById(R.id.myi_btn_remove);
        llShade = (LinearLayout) findViewById(R.id.shade);
        mSearchBar = (LinearLayout) findViewById(R.id.search_bar);
        mListView = (ListView) findViewById(R.id.filterList);
        mFilterText = (EditText) findViewById(R.id.filter_box);
        // The footer is inflated without a parent. The filter watcher attaches it to the list as a
        // footer.
        mFooterHolder = getLayoutInflater().inflate(R.layout.medications_footer, null);
        et_amount = (EditText) findViewById(R.id.et_amount);
        tv_unit = (TextView) findViewById(R.id.save_detail_unit_display);
        tv_method = (TextView) findViewById(R.id.save_detail_method_display);
        et_frequency = (EditText) findViewById(R.id.et_frequency);

		Log.d("MARKTIME", "b1");
        // Maps the picked text back to its position in the array. Picking the third unit sets
        // mDosageUnitId to 2, and text that is not in the array gives -1 from indexOf.
        mMedicationDosageDetailDialogListenerUnit = new MedicationDosageDetailDialogListener() {
			@Override
			public void onSelectedValue(String text) {
				tv_unit.setText(text);
				String[] units = getResources().getStringArray(R.array.medication_units);
				mDosageUnitId = Arrays.asList(units).indexOf(text);
			}
		};
		// The resource array is copied into an ArrayList because the dialog constructor takes a
		// list.
		String[] unitsArray = getResources().getStringArray(R.array.medication_units);
		ArrayList<String> units = new ArrayList<String>();
		for (int i=0; i<unitsArray.length; i++) {
			units.add(unitsArray[i]);
		}
        mMedicationDosageDetailDialogUnit = new MedicationDosageDetailDialog(this, units, mMedicationDosageDetailDialogListenerUnit);
		Log.d("MARKTIME", "b2");

        mMedicationDosageDetailDialogListenerMethod = new MedicationDosageDetailDialogListener() {
			@Override
			public void onSelectedValue(String text) {
				tv_method.setText(text);
				String[] methods = getResources().getStringArray(R.array.medication_methods);
				mDosageMethodId = Arrays.asList(methods).indexOf(text);
			}
		};
		String[] methodsArray = getResources().getStringArray(R.array.medication_methods);
		ArrayList<String> methods = new ArrayList<String>();
		for (int i=0; i<methodsArray.length; i++) {
			methods.add(methodsArray[i]);
		}
        mMedicationDosageDetailDialogMethod = new MedicationDosageDetailDialog(this, methods, mMedicationDosageDetailDialogListenerMethod);
		Log.d("MARKTIME", "b3");
		progressBar2.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
        Log.d("MARKTIME", "1");
        // Every resume starts with the shade, search bar and filter list hidden, so only the edit
        // form shows.
        llShade.setVisibility(View.GONE);
        mSearchBar.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
		mActivitySource = getIntent().getStringExtra("activitySource");
        Log.d("MARKTIME", "2");
		// This read only stores its result in mItems. Because it is asynchronous, the two calls
		// below may still find mItems null and start their own reads.
		DocumentDatabase db = new DocumentDatabase(this);
		String accountId = AuthCore.getInstance().getMemberId();
		Log.d("MARKTIME", "3");

		MyTalriliaDataItem.MyTalriliaDataItemListener onFinishedGetting = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
			@Override
			public void onDocumentsRead(List<MyTalriliaDataItem> documents) {
				mItems = documents;
			}
			@Override
			public void onNoKey1() {
			}
		};
		db.getSavedDataItemsAsync(accountId, MyTalriliaDocument.DOCUMENT_TYPE.MEDICATION, onFinishedGetting);
		// Order matters: prePopulateEditFields sets mMedication and mMedicationName, which the
		// saved-state check then uses to match entries.
		prePopulateEditFields();
		changeScreenDisplayBasedOnIfSavedOrNot();
	}

	/**
	 * On each edit it shows the filter list, hides the shade, filters the adapter and relabels the
	 * footer with the typed text, for example "abc" gives the add-new string followed by ":
	 * "abc"".
	 */
	TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			Log.d("MARK", "filter: " + s.toString() + ", " + mListView.getVisibility() + ", size:" + mAdapter.getCount());
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mListView.getVisibility() != View.VISIBLE) {
				mListView.setVisibility(View.VISIBLE);
				llShade.setVisibility(View.GONE);
			}
	        if (mAdapter != null && mAdapter.getFilter() != null && s != null) {
	            mAdapter.getFilter().filter(s);
	        }
			// The footer is removed before it is added so that the list holds one footer, not one
			// per keystroke.
			mListView.removeFooterView(mFooterHolder);
			// The label is the second child of the footer's first LinearLayout child.
			TextView footerTextAnchor = (TextView) ((LinearLayout) ((LinearLayout) mFooterHolder).getChildAt(0)).getChildAt(1);
			footerTextAnchor.setText(getString(R.string.add_new_medication) + ": \"" + s + "\"");
			mListView.addFooterView(mFooterHolder);
		}	
    }; 

	/**
	 * A tap on any row only brings back the edit form. The chosen row and position are not read.
	 */
	AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			revealEditScreen();
		}
	};

	/**
	 * Works out the medication id from up to three sources (the "id" extra, the workflow item, the
	 * "medicationId" extra) and loads mMedication. It then sets mItemType and fills the form
	 * either from custom JSON or from the saved-document lookup.
	 */
	final void prePopulateEditFields() {
        String key1 = null;
		String customJson = null;

		// use a number of strategies to determine what the medication is and 
		// get Medication (e.g. with id) and MedicationDataItem (e.g. with
		// key1) if they are already saved.

		// 1. Are we coming from an existing card view?
		if (mMedicationName == null) {
	        mMedicationName = getIntent().getStringExtra("medicationName");
		}

		// 1. continued..
		if (mMedicationId < 0) { 
			// With the field still at its starting 0 this branch is skipped, so on a first resume
			// the else branch below runs.
			mMedicationId = getIntent().getIntExtra("id", -1);
			Log.d("MARK", "4 set id to: " + getIntent().getIntExtra("id", -1));
		} else {
			// 2. have mNameWorkFlowItem?
			if (mNameWorkFlowItem == null) {
				// With no workflow item, a missing "id" extra leaves 0, and the "medicationId"
				// fallback below then applies.
				mMedicationId = getIntent().getIntExtra("id", 0);
				Log.d("MARK", "5 set id to: " + getIntent().getIntExtra("id", -1));

			} else {
				// this screen comes from the name workflow
				if (mMedicationId <= 0) {
					mMedicationId = mNameWorkFlowItem.getId();
					Log.d("MARK", "6 set id to: " + getIntent().getIntExtra("id", -1));
				}
				// the workflow item had no valid id, so take its JSON, key and name instead
				if (mMedicationId == 0) {
					try {
						customJson = mNameWorkFlowItem.getJsonObject().toString();
						key1 = mNameWorkFlowItem.getItemKey();
						mMedicationName = mNameWorkFlowItem.getName();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// At this point, id may still be 0
		if (mMedicationId <= 0) {
			// Example: an intent carrying only medicationId 42 reads "id" as 0 above, so the id
			// becomes 42 here.
			mMedicationId = getIntent().getIntExtra("medicationId", 0);
			Log.d("MARK", "7 set id to: " + getIntent().getIntExtra("id", -1));
		}
		// A null result or a medication with id 0 both lead to CUSTOM below.
		mMedication = sDbHelper.getMedication(mMedicationId);

		// JSON taken from the workflow item wins over the intent's "customJson" extra.
		if (customJson == null)
			customJson = getIntent().getStringExtra("customJson");

		if (mMedicationName != null) {
	        // Surrounding spaces are dropped, so "  abc " is stored as "abc".
	        mOriginalName = mMedicationName.trim();
		} else {
	        mOriginalName = "";
		}

        // The item counts as TALRILIA only when the local database returned a medication with a
        // positive id. Anything else, including a null result, is CUSTOM.
        if (mMedication != null &&  mMedication.getId() > 0) {
        	mItemType = ItemType.TALRILIA;
        } else {
        	mItemType = ItemType.CUSTOM;
        }

        switch (mItemType) {
        	case CUSTOM:
        		// A new Medication is made only for non-empty JSON. It carries the name, then the
        		// doctor, notes and date copied below.
        		if (customJson != null && customJson.length() > 0) {
		        	mMedication = new Medication();
		        	mMedication.setName(mMedicationName); 
        		} 
	        	MedicationDataItem medicationDataItem = null;
	        	// Without custom JSON no field is filled and only the title is set.
	        	if (customJson!=null) {
	        		try {
						// key1 stays null here when the JSON came from the intent instead of the
						// workflow item.
						medicationDataItem = new MedicationDataItem(new JSONObject(customJson), key1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	save_detail_name_display.setText(medicationDataItem.getName());
		        	et_doctor.setText(medicationDataItem.getDoctor());
		        	mMedication.setDoctor(medicationDataItem.getDoctor());
		        	et_notes.setText(medicationDataItem.getNotes());
		        	mMedication.setNotes(medicationDataItem.getNotes());
		        	save_detail_date_display.setText(medicationDataItem.getDate());
		        	mMedication.setDate(medicationDataItem.getDate());
		        	List<MedicationDataItem.Dosage> dosages = medicationDataItem.getDosages();
		        	String unitText = "";
		        	String methodText = "";
		        	if (dosages != null && dosages.size() > 0) {
		        		// Only the first dosage is shown on the form.
		        		MedicationDataItem.Dosage dosage = dosages.get(0);
				        et_amount.setText(dosage.getAmount());
				        // Type id 0 leaves the label blank, so entry 0 of the array never appears
				        // here. Type id 2 shows units[2].
				        if (dosage.getDoseTypeId() > 0) {
							String[] units = getResources().getStringArray(R.array.medication_units);
				        	unitText = units[dosage.getDoseTypeId()];
				        }
				        tv_unit.setText(unitText);
				        if (dosage.getMethodTypeId() > 0) {
							String[] methods = getResources().getStringArray(R.array.medication_methods);
				        	methodText = methods[dosage.getMethodTypeId()];
				        }
				        tv_method.setText(methodText);
				        et_frequency.setText(dosage.getFrequency());
		        	}
	        	}
	        	setTitle(R.string.custom_medication);
	        	break;
	        case TALRILIA:
	        	setTitle(R.string.talrilia_medication);
				// For TALRILIA items the form is filled from the saved document that matches this
				// id or name, if there is one.
				getMedicationDataItemFromMedicationAttributes(mMedicationId, mMedicationName);
	        	break;
        }
	}

	/**
	 * Hides the filter list, shade and search bar, lets the doctor and notes fields take focus by
	 * touch, and closes the keyboard attached to the filter box.
	 */
	void revealEditScreen() {
		mListView.setVisibility(View.GONE);
        llShade.setVisibility(View.GONE);
		LinearLayout mContent = (LinearLayout) findViewById(R.id.search_bar);
		mContent.setVisibility(View.GONE);
        et_doctor.setFocusableInTouchMode(true);
        et_doctor.setFocusable(true);
        et_notes.setFocusableInTouchMode(true);
        et_notes.setFocusable(true);

        InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        lManager.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);
	}

	@Override
	protected synchronized void onStart() {
		super.onStart();
	}

	/**
	 * The picker opens on the date in the display, read as MM/dd/yyyy, or on today when the
	 * display is empty or cannot be parsed.
	 */
	public void chooseDate(View v) {
		Date theDate;
		if (save_detail_date_display.getText().length() > 0) {
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
			try {
				theDate = formatter.parse(save_detail_date_display.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
				theDate = new Date();
			}
		} else {
			theDate = new Date();
		}
		DatePickerDialog d = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// DatePicker months start at 0, hence the +1. Fields are not zero-padded, which
				// the MM/dd/yyyy parser in chooseDate still reads back.
				save_detail_date_display.setText((month + 1) + "/" + day + "/" + year);
			}
		}, theDate.getYear() + 1900, theDate.getMonth(), theDate.getDate());
		d.show();
	}

	/**
	 * Records the action, shows progressBar4, reads the saved entries and flags the first match as
	 * deleted. The activity finishes only when the delete succeeds.
	 */
	public void removeClick(View v) {
		captureData("medication_details", mMedicationId, "remove", "");
		progressBar4 = new ProgressDialog(this);
        progressBar4.setCancelable(true);
        progressBar4.setMessage(getString(R.string.removing));
        Log.d("progressBar", "removeClick ...");
        progressBar4.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar4.setProgress(0);
        progressBar4.setMax(100);
        progressBar4.show();
		DocumentDatabase db = new DocumentDatabase(getApplicationContext());
		String accountId = AuthCore.getInstance().getMemberId();
		progressBar4.setMessage(getString(R.string.removing) + " .");
		Log.d("progressBar", "removeClick ... gotItems");
		
		// Success shows a toast and closes the screen. Failure shows a toast and leaves the form
		// open.
		DocumentDatabase.DatabaseChangeListener onDelete = new DocumentDatabase.DatabaseChangeListener() {
			public void onChangeCompleted() {  
				Log.d("progressBar", "onSuccess");
			    Toast.makeText(getApplicationContext(), R.string.medication_removed, Toast.LENGTH_LONG).show();
			    progressBar4.setMessage(getString(R.string.removing) + " ..");
				progressBar4.dismiss();
			    finish();
			}  
			public void problem() {  
				Log.d("progressBar", "onFailure");
			    Toast.makeText(getApplicationContext(), R.string.unable_to_remove_medication, Toast.LENGTH_LONG).show();
			    progressBar4.setMessage(getString(R.string.removing) + " ..");
				progressBar4.dismiss();
			}
		};
		MyTalriliaDataItem.MyTalriliaDataItemListener onFinishedGetting = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
			public void onDocumentsRead(List<MyTalriliaDataItem> documents) {  
				Log.d("progressBar", "onDocumentsRead");
				if (documents != null) {
					progressBar4.setMessage(getString(R.string.removing) + " ..");
					Log.d("progressBar", "onDocumentsRead: " + documents.size());
				}
				for (MyTalriliaDataItem item : documents) {
					// A match is a CUSTOM item with the same name, or the same positive id, or the
					// same name when mMedication exists.
					if ((mItemType == ItemType.CUSTOM && mMedicationName.equals(item.getName())) ||
						(mMedication != null && item != null && mMedication.getId() > 0 && item.getId() == mMedication.getId()) ||
						(mMedication != null && item != null && item.getName().equals(mMedicationName))) {
						Log.d("MARK", "found the one to remove: " + item.getId());
						db.flagDataItemAsDeleted(MyTalriliaDocument.DOCUMENT_TYPE.MEDICATION, item, accountId, onDelete);
						// The return stops at the first match. The dialog stays up until onDelete
						// dismisses it.
						return;
					}
				}
				// Reached only when no entry matched: the dialog closes and the screen stays open.
				Log.d("progressBar", "onDocumentsRead done");
				progressBar4.setMessage(getString(R.string.removing) + " ...");
				progressBar4.dismiss();
			}
			public void onNoKey1() {
			}
		};
		db.getSavedDataItemsAsync(accountId, MyTalriliaDocument.DOCUMENT_TYPE.MEDICATION, onFinishedGetting);
	}

	/**
	 * Records the save, trims the shown name and checks that a custom name is not empty. It then
	 * reads the saved entries to find the etag and key of an existing copy, builds an item from
	 * the form, and inserts it or replaces the copy.
	 */
	public void saveClick(View v) {
		captureData("medication_details", mMedicationId, "save", "");
		MyApplication.kochavaEvent("Medication Save", null); 
 		EllenoTrackingManager.uploadPurchase(this,EllenoTrackingManager.PurchaseEvent.EVENT2, 0.00,"USD");
		// show the name as it was entered, without surrounding whitespace
		save_detail_name_display.setText(save_detail_name_display.getText().toString().trim());
		progressBar4 = new ProgressDialog(this);
        progressBar4.setCancelable(true);
        progressBar4.setMessage(getString(R.string.saving));
        Log.d("progressBar", "saveClick ...");
        progressBar4.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar4.setProgress(0);
        progressBar4.setMax(100);
        progressBar4.show();
        // An empty custom name stops the save with a toast. TALRILIA items skip this check.
        if (mItemType == ItemType.CUSTOM && save_detail_name_display.getText().toString().trim().length() == 0) {
	       	Toast.makeText(getApplicationContext(), R.string.please_enter_medication_name, Toast.LENGTH_LONG).show();
        	progressBar4.setMessage(getString(R.string.saving));
	        Log.d("progressBar", "saveClick ... empty medication name");
            progressBar4.dismiss();
        } else {
			DocumentDatabase db = new DocumentDatabase(getApplicationContext());
			String accountId = AuthCore.getInstance().getMemberId();
			// The null guard lets the name comparison below run without a null receiver.
			if (mOriginalName == null)
				mOriginalName = "";
			// the saved items are read first to find the etag and key of an already saved medication
			MyTalriliaDataItem.MyTalriliaDataItemListener medicationDataItemToGet = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
				public void onDocumentsRead(List<MyTalriliaDataItem> documents) {  
					Log.d("progressBar", "medicationDataItemToGet.onDocumentsRead ...");
					String etag = null;
					String key1 = null;

					Log.d("MARK", "looking for: " + mMedicationName + ", name:" + save_detail_name_display.getText().toString().trim() + ", ID:" + mMedicationId);
					for (int i = 0; i < documents.size(); i++) {
						progressBar4.setMessage(getString(R.string.saving) + " ..");
						// The item type is recomputed from mMedication for every document. It ends
						// up the same as the rule in prePopulateEditFields: TALRILIA only when
						// mMedication has an id above 0.
						mItemType = ItemType.CUSTOM;
						if (mMedication != null &&  mMedication.getId() > 0)
							mItemType = ItemType.TALRILIA;
						// Only a match (by id, or by name when there is no id) supplies the etag
						// and key1. With several matches the last one wins. With none, both stay
						// null and the item is saved without them.
						if (mMedication != null && documents.get(i) != null && (mMedication.getId() > 0 ? documents.get(i).getId() == mMedication.getId() : mOriginalName.equals(documents.get(i).getName()))) {
							MedicationDataItem medicationDataItemInList = (MedicationDataItem) documents.get(i);
							etag = medicationDataItemInList.getEtag(); 
							key1 = medicationDataItemInList.getItemKey(); 
							Log.d("MARK", "etag from back end: " + i + ":" + etag);
						}
					}

					Log.d("MARK", "etag from back end: " + etag);
					Log.d("MARK", "key1 from back end: " + key1);
					// Every field is taken from the form. The id comes from mMedication, or 0
					// without one.
					MedicationDataItem item = new MedicationDataItem();
					item.setDoctor(et_doctor.getText().toString());
					item.setDate(save_detail_date_display.getText().toString());
					item.setName(save_detail_name_display.getText().toString());
					item.setNotes(et_notes.getText().toString());
					item.setId(mMedication != null ? (int) mMedication.getId() : 0);
					item.setItemKey(key1);
					// The frequency length decides both dosage texts. An amount of "2" with an
					// empty frequency is stored as amount "0" and frequency "".
					int test = et_frequency.getText().length();
					Log.d("MARK", save_detail_date_display.getText().toString() + ", " + mOriginalName + " " + save_detail_name_display.getText().toString());
					// The unit and method ids are the picker indexes, 0 when nothing was picked.
					item.addDosage(test > 0 ? et_amount.getText().toString() : "0", mDosageUnitId, mDosageMethodId, test > 0 ? et_frequency.getText().toString() : "");

					// The etag from the saved copy is set after construction.
					item.setEtag(etag);
					Log.d("progressBar", "medicationDataItemToGet.onDocumentsRead ... save");
					DocumentDatabase.DatabaseChangeListener onSave = new DocumentDatabase.DatabaseChangeListener() {
						public void onChangeCompleted() {
							Toast.makeText(getApplicationContext(), R.string.medications_saved, Toast.LENGTH_LONG).show();
							progressBar4.dismiss();
							finish();
						}
						public void problem() {
							Toast.makeText(getApplicationContext(), R.string.save_failed, Toast.LENGTH_LONG).show();
							progressBar4.dismiss();
						}
					};
					// No key from a saved copy means a new entry is inserted. Otherwise the
					// existing copy is replaced, with the new item passed as both arguments.
					if (key1 == null)
						db.insertDataItem(item, accountId, onSave);
					else
						db.replaceDataItem(MyTalriliaDocument.DOCUMENT_TYPE.MEDICATION, item, item, accountId, onSave);
				}
				public void onNoKey1() {
				}
			};
			// The read runs asynchronously, so the message below is set before the callback builds
			// and saves the item.
			db.getSavedDataItemsAsync(accountId, MyTalriliaDocument.DOCUMENT_TYPE.MEDICATION, medicationDataItemToGet);
			progressBar4.setMessage(getString(R.string.saving));

		}
	}

	// getItems, determine if medication they are viewing on this screen is in list
    final void changeScreenDisplayBasedOnIfSavedOrNot() {
		// Shows progressBar3, then matches against the cached mItems, or reads the list first when
		// nothing is cached yet.
		DocumentDatabase db = new DocumentDatabase(this);
		String accountId = AuthCore.getInstance().getMemberId();
		MyTalriliaDataItem.MyTalriliaDataItemListener onFinishedGetting = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
			@Override
			public void onDocumentsRead(List<MyTalriliaDataItem> documents) {
				mItems = documents;
				changeScreenDisplayBasedOnIfSavedOrNot(mItems);
			}
			@Override
			public void onNoKey1() {
			} 
		};
        progressBar3 = new ProgressDialog(this);
        progressBar3.setCancelable(true);
        progressBar3.setMessage(getString(R.string.configuring));
        Log.d("progressBar", "determineIfSaved ...");
        progressBar3.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar3.setProgress(0);
        progressBar3.setMax(100);
        progressBar3.show();

	    if (mItems == null) {
			db.getSavedDataItemsAsync(accountId, MyTalriliaDocument.DOCUMENT_TYPE.MEDICATION, onFinishedGetting);
		} else {
			changeScreenDisplayBasedOnIfSavedOrNot(mItems);
		}

	}

    
    /**
     * Only ever shows the remove button. It never hides it.
     */
    private void changeScreenDisplayBasedOnIfSavedOrNot(boolean itemFoundAlreadySavedBasedOnKey1) {
		if (itemFoundAlreadySavedBasedOnKey1) {
			removeBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The first matching entry shows the remove button, shows the view button for TALRILIA items
	 * and records an analytics event. With no match the remove button is hidden. Either path
	 * dismisses progressBar3.
	 */
	private void changeScreenDisplayBasedOnIfSavedOrNot(List<MyTalriliaDataItem> items) {
		progressBar3.setMessage(getString(R.string.configuring) + " .");
		for (MyTalriliaDataItem item : items) {
			// The type is worked out again from mMedication for every item, using the same rule as
			// prePopulateEditFields.
			mItemType = ItemType.CUSTOM;
			if (mMedication != null &&  mMedication.getId() > 0)
				mItemType = ItemType.TALRILIA;
			// Matching uses the same name and positive-id tests as removeClick.
			if ((mItemType == ItemType.CUSTOM && mMedicationName != null && mMedicationName.equals(item.getName())) ||
				(mMedication != null && item != null && ((mMedication.getId() > 0 && item.getId() == mMedication.getId()) || mMedicationName.equals(item.getName())))) {
				removeBtn.setVisibility(View.VISIBLE);
				if (mItemType.equals(ItemType.TALRILIA)) {
					mMyiTriageBtn.setVisibility(View.VISIBLE);
					// TALRILIA screens report the medication id. Custom screens report 0.
					captureData("my_medications", mMedication.getId(), "edit_screen_talrilia", "");
					AnalyticsService.showMedicationSaveDetailScreen(getApplicationContext(), Long.toString(mMedication.getId()));
				} else {
					captureData("my_medications", 0L, "edit_screen_custom", "");
					AnalyticsService.showMedicationSaveDetailScreen(getApplicationContext(), "0");
				}
				progressBar3.setMessage(getString(R.string.configuring) + " ..");
				progressBar3.dismiss();
				return;
			}
		}
		removeBtn.setVisibility(View.GONE);
		progressBar3.setMessage(getString(R.string.configuring) + " ...");
		progressBar3.dismiss();
	}

    void getMedicationDataItemFromMedicationAttributes(int medicationId, String medicationName) {

        // Shows progressBar, then searches the cached mItems, or reads the list first when nothing
        // is cached yet.
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(true);
        progressBar.setMessage(getString(R.string.seeking));
        Log.d("progressBar", "getSaved medication ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
		DocumentDatabase db = new DocumentDatabase(getApplicationContext());
		String accountId = AuthCore.getInstance().getMemberId();
		
		MyTalriliaDataItem.MyTalriliaDataItemListener onFinishedGetting = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
			@Override
			public void onDocumentsRead(List<MyTalriliaDataItem> documents) {
				mItems = documents;
				getMedicationDataItemFromMedicationAttributes(medicationId, medicationName, mItems);
			}
			@Override
			public void onNoKey1() {
			}
		};
	    if (mItems == null) {
			db.getSavedDataItemsAsync(accountId, MyTalriliaDocument.DOCUMENT_TYPE.MEDICATION, onFinishedGetting);
		} else {
			getMedicationDataItemFromMedicationAttributes(medicationId, medicationName, mItems);
		}
    }

	/**
	 * Walks mItems, which both callers have set to the list they pass in. The first entry that
	 * matches fills the form and replaces mMedication.
	 */
	final void getMedicationDataItemFromMedicationAttributes(int medicationId, String fullMedicationName, List<MyTalriliaDataItem> items) {
		for (MyTalriliaDataItem item : mItems) {
			progressBar.setMessage(getString(R.string.seeking) + " .");
			MedicationDataItem medicationDataItem = (MedicationDataItem) item;
			Log.d("MARK", "checking to see if this item (" + item.getId() + ", " + item.getName() + ") matches this screen's id and name: " + medicationId + ", " + fullMedicationName);
			try {
				Log.d("MARK", medicationDataItem.getJsonObject().toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// a different id does not matter if the name is the same
			if ((item.getId() != medicationId || item.getId() == 0) && ! item.getName().equals(fullMedicationName)) {
				continue;
			}
			Log.d("MARK", "found match");
			if (medicationDataItem.getEtag().length() == 0)
				Log.d("MARK","need a way to deal with this - problem error todo");
	        
	        save_detail_name_display.setText(medicationDataItem.getName());
	        et_doctor.setText(medicationDataItem.getDoctor());
	        et_notes.setText(medicationDataItem.getNotes());
	        save_detail_date_display.setText(medicationDataItem.getDate());
	        
	        save_detail_name_display.setVisibility(View.VISIBLE);
	        save_detail_name_display.setText(medicationDataItem.getName());
	        save_detail_name_display.setSelected(true);
	        et_doctor.setText(medicationDataItem.getDoctor());

	        // mMedication is rebuilt from the saved entry and keeps its id, so a later save
	        // matches this entry by id.
	        mMedication = new Medication();
	        mMedication.setId(medicationDataItem.getId());
	        mMedication.setName(medicationDataItem.getName());
	        mMedication.setDoctor(medicationDataItem.getDoctor());
	        et_notes.setText(medicationDataItem.getNotes());
	        mMedication.setNotes(medicationDataItem.getNotes());
	        save_detail_date_display.setText(medicationDataItem.getDate());
	        mMedication.setDate(medicationDataItem.getDate());
	        String unitText = "";
	        String methodText = "";
	        List<MedicationDataItem.Dosage> dosages = medicationDataItem.getDosages();
	        if (dosages != null && dosages.size() > 0) {
	        	MedicationDataItem.Dosage dosage = dosages.get(0);
		        et_amount.setText(dosage.getAmount());
		        if (dosage.getDoseTypeId() > 0) {
					String[] units = getResources().getStringArray(R.array.medication_units);
		        	// A positive type id is used as an index into the units array, so id 3 shows
		        	// units[3].
		        	unitText = units[dosage.getDoseTypeId()];
		        }
		        tv_unit.setText(unitText);
		        if (dosage.getMethodTypeId() > 0) {
					String[] methods = getResources().getStringArray(R.array.medication_methods);
		        	methodText = methods[dosage.getMethodTypeId()];
		        }
		        tv_method.setText(methodText);
		        et_frequency.setText(dosage.getFrequency());
	        }

			progressBar.setMessage(getString(R.string.seeking) + " ..");
			progressBar.dismiss();
			return;
        }
        // With no match and a screen opened from "MedicationDetail", the name shown comes from the
        // mMedication loaded in prePopulateEditFields.
        if (mActivitySource.equals("MedicationDetail")) {
			save_detail_name_display.setVisibility(View.VISIBLE);
			save_detail_name_display.setText(mMedication.getName());
        }
        progressBar.setMessage(getString(R.string.seeking) + " ..");
		progressBar.dismiss();

    }

	public void showDosageUnitDialog(View view) {
		// The choice comes back through the unit listener from onCreate, which updates tv_unit and
		// mDosageUnitId.
		mMedicationDosageDetailDialogUnit.show(tv_unit.getText().toString());
	}

	public void showDosageMethodDialog(View view) {
		// The choice comes back through the method listener from onCreate, which updates tv_method
		// and mDosageMethodId.
		mMedicationDosageDetailDialogMethod.show(tv_method.getText().toString());
	}

}
