/*
 * Shows a form for creating or editing one saved procedure record (name, date, doctor, notes) for
 * the signed-in member, plus a search list with a footer for picking a name. onResume reads the
 * intent's "id" and "name". For an id of zero or more it asynchronously reads the member's saved
 * procedures through DocumentDatabase and fills the form from the entry with the same name. Save
 * and remove each read the saved list again before changing anything: save replaces same-named
 * entries or inserts one, and remove flags matching entries as deleted. Once a save or remove
 * completes, the document sync service is started and the screen closes. mEditableItemId and
 * mEditableItemName hold the selection that loading, saving, removing and viewing all read.
 */
package com.lornetra.talriLia.view.procedure;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.appboy.Appboy;
import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.MyApplication;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.ProceduresListAdapter;
import com.lornetra.talriLia.model.Procedure;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.ProcedureDataItem;
import com.talrilia.auth.AuthCore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Holds the form views, the search-list views and the selection fields that tie every action on
 * this screen to one procedure.
 */
public class ProcedureSaveDetail extends TalriliaBaseActivity {

   TextView save_detail_date_display;
   TextView save_detail_name_display;
   EditText et_doctor;
   EditText et_notes;
   Button mMyiTriageBtn;
   Button removeBtn;

   /**
    * Id of the procedure being edited, from the intent or a list row. It is stored as the item id
    * on save, used as a match key on remove and passed to analytics; the view button appears only
    * when it is above zero and a saved match exists.
    */
   int mEditableItemId;
   /**
    * Name passed in with the id. It is shown in the name field when no saved procedure has that
    * name, and it is also a match key when removing.
    */
   String mEditableItemName;
   /**
    * Set once the form has been filled, so later onResume calls, for example on returning from
    * ProcedureView, do not reload saved values over the user's edits.
    */
   boolean mFormLoaded;

   // view elements for list view
   LinearLayout llShade;
   LinearLayout mSearchBar;
   ListView mListView;
   EditText mFilterText;
   View mFooterHolder;
   /**
    * Filtering through this adapter is skipped while it is null.
    */
   ProceduresListAdapter mAdapter;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The layout must be set before the findViewById calls below, or they return null.
      setContentView(R.layout.procedure_save_detail);

      setTitle(R.string.new_procedure);

      save_detail_date_display = (TextView)findViewById(R.id.save_detail_date_display);
      save_detail_name_display = (TextView)findViewById(R.id.save_detail_name_display);
      et_doctor = (EditText)findViewById(R.id.et_doctor);
      et_notes = (EditText)findViewById(R.id.et_notes);
      mMyiTriageBtn = (Button)findViewById(R.id.myi_view_btn);
      removeBtn = (Button)findViewById(R.id.myi_btn_remove);

      // components for list
      llShade = (LinearLayout)findViewById(R.id.shade);
      mSearchBar = (LinearLayout)findViewById(R.id.search_bar);
      mListView = (ListView)findViewById(R.id.filterList);
      mFilterText = (EditText)findViewById(R.id.filter_box);
      // Inflated without a parent; the filter watcher removes it from the list and adds it back on
      // each text change.
      mFooterHolder = getLayoutInflater().inflate(R.layout.procedures_footer, null);

   }

   @Override
   protected void onDestroy() {
      // Detaches the filter watcher from the filter box before the activity is torn down.
      mFilterText.removeTextChangedListener(filterTextWatcher);

      super.onDestroy();
   }

   @Override
   public void onResume() {
      super.onResume();

      // "id" defaults to 0 when absent, so a missing id is handled as an edit of a saved item, not
      // a new one. -1 means a new item, and any value below -1 does nothing here.
      int id = getIntent().getIntExtra("id", 0);
      String name = getIntent().getStringExtra("name");
      if(id == -1) {
         // special case if id is -1 then create a new item
         AnalyticsService.showProcedureSaveDetailScreen(this, "null");
         final DocumentDatabase dbObj = new DocumentDatabase(this);
         dbObj.getSavedDataItemsAsync(AuthCore.getInstance().getMemberId(), MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE,
               fillNameWorkFlowAdapterItemsListener);
      } else if(id >= 0) {
         // show the edit screen for the selected name
         AnalyticsService.showProcedureSaveDetailScreen(this, Integer.toString(id));
         // mFormLoaded limits form filling to the first resume with a non-negative id.
         if (!mFormLoaded) {
            mFormLoaded = true;
            nameSelectedShowEditScreen(id, name);
         }
      }
   }

   @Override
   protected synchronized void onStart() {
      super.onStart();
   }

   /**
    * Switches from the search UI to the edit form and fills it from the saved procedure whose name
    * equals name. Saved entries are matched by name alone, not by id, and the spinner stays up
    * until the async read calls back.
    */
   final void nameSelectedShowEditScreen(final int id, final String name) {
      Log.d("MARK", "nameSelectedShowEditScreen: " + id + ", " + name);
      llShade.setVisibility(View.GONE);
      mSearchBar.setVisibility(View.GONE);
      mListView.setVisibility(View.GONE);
      et_doctor.setFocusableInTouchMode(true);
      et_doctor.setFocusable(true);
      et_notes.setFocusableInTouchMode(true);
      et_notes.setFocusable(true);

      // hide the keyboard
      InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
      // Uses the filter box's window token; the views of one activity share a window, so this
      // closes the keyboard whichever field opened it.
      imm.hideSoftInputFromWindow(mFilterText.getWindowToken(), 0);

      final ProgressDialog progressBarDialogOnCreate = new ProgressDialog(this);
      // Cancelable, so the user can back out of the spinner before the read completes.
      progressBarDialogOnCreate.setCancelable(true);
      progressBarDialogOnCreate.setMessage(getString(R.string.configuring) + " ...");
      progressBarDialogOnCreate.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressBarDialogOnCreate.show();

      // see if there is already a saved item with this name
      DocumentDatabase dbObj = new DocumentDatabase(this);
      String memberId = AuthCore.getInstance().getMemberId();
      MyTalriliaDataItem.MyTalriliaDataItemListener listener = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
         // Kept on the listener so the code after the loop knows whether a match was found.
         boolean isSaved = false;

         @Override
         public void onDocumentsRead(List<MyTalriliaDataItem> myTalriliaDataItems) {
            for (MyTalriliaDataItem cv : myTalriliaDataItems) {
               Log.d("MARK", "checking to see if this item (" + cv.getName() + ") matches " + name);
               // Exact, case-sensitive comparison; the first match wins and the loop stops, so
               // later entries with the same name are never shown. Example: a saved "Knee" does
               // not match the name "knee".
               if (cv.getName().equals(name)) {
                  isSaved = true;
                  // there is already an item for this name:
                  ProcedureDataItem procedureCV = (ProcedureDataItem) cv;
                  save_detail_name_display.setText(procedureCV.getName());
                  et_notes.setText(procedureCV.getNotes());
                  et_doctor.setText(procedureCV.getDoctor());
                  save_detail_date_display.setText(procedureCV.getDate());

                  save_detail_name_display.setVisibility(View.VISIBLE);
                  save_detail_name_display.setText(procedureCV.getName());
                  save_detail_name_display.setSelected(true);
                  break;
               }
            }

            progressBarDialogOnCreate.dismiss();

            // With no saved match this is a fresh entry: the remove button is hidden and the name
            // comes from mEditableItemName.
            if(!isSaved) {
               // this was a new set up, so there should be no remove button
               removeBtn.setVisibility(View.GONE);

               // mEditableItemName is read when this callback runs. It is assigned at the end of
               // the enclosing method, just after the read is requested.
               save_detail_name_display.setText(mEditableItemName);
            }

            // Worked cases: id 7 with a saved match shows the view button and logs
            // edit_screen_talrilia with 7. Id 0 with a match, or any id without one, hides the
            // button and logs edit_screen_custom with 0.
            if((mEditableItemId > 0) && isSaved) {
               // we are editing an existing item
               mMyiTriageBtn.setVisibility(View.VISIBLE);
               captureData("my_procedures", mEditableItemId, "edit_screen_talrilia", "");
            } else {
               mMyiTriageBtn.setVisibility(View.GONE);
               captureData("my_procedures", 0L, "edit_screen_custom", "");
            }
         }

         @Override
         public void onNoKey1() {
         }
      };
      dbObj.getSavedDataItemsAsync(memberId, MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE, listener);
      // Set after the read is requested. The callbacks here and in save, remove and view read
      // these fields when they run.
      mEditableItemId = id;
      mEditableItemName = name;
   }

   /**
    * Ignored while the shade overlay is visible, that is, before the search UI has been dismissed.
    */
   public void chooseDate(View v) {
      if(llShade.getVisibility() == View.VISIBLE) return;

      Date date = null;
      // Seeds the picker from the displayed date in MM/dd/yyyy. Unparseable text or an empty field
      // falls back to the current date.
      if (save_detail_date_display.getText().length() > 0) {
         SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

         try {
            date = dateFormat.parse(save_detail_date_display.getText().toString());
         } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
         }
      } else {
         /* Use the current date as the default date in the picker */
         date = new Date();
      }

      /* Launch Date Picker Dialog */
      DatePickerDialog dpd = new DatePickerDialog(this,
            new DatePickerDialog.OnDateSetListener() {
               @Override
               public void onDateSet(DatePicker view, int year, int month, int day) {
                  Date today = new Date();
                  // Date's deprecated constructor takes years since 1900 and a zero-based month,
                  // which matches what the picker reports; the time part is local midnight.
                  // Example: picker month 0 becomes January.
                  Date chosenDate = new Date(year-1900, month, day);
                  if(chosenDate.before(today)) {
                     year = today.getYear() + 1900;
                     month = today.getMonth();
                     day = today.getDate();
                  }
                  // The display text is always written back in MM/dd/yyyy, the same pattern
                  // chooseDate parses, so the next call can seed the picker from it.
                  SimpleDateFormat dateFormatDisplay = new SimpleDateFormat("MM/dd/yyyy");
                  save_detail_date_display.setText(dateFormatDisplay.format(chosenDate).toString());
               }
            }, date.getYear() + 1900, date.getMonth(), date.getDate());

      dpd.show();
   }

   /**
    * Flags the matching saved procedures as deleted, then starts a sync and closes the screen.
    */
   public void removeClick(View v) {
      captureData("procedure_details", mEditableItemId, "remove", "");

      // Snapshots of the selection fields, so the async callback compares against the values from
      // the moment of the click.
      final int savedItemId = mEditableItemId;
      final String savedItemName = mEditableItemName;

      final ProgressDialog progressBarDialogRemoveClick = new ProgressDialog(this);
      progressBarDialogRemoveClick.setCancelable(true);
      progressBarDialogRemoveClick.setMessage(getString(R.string.removing));
      Log.d("progressBar", "removeClick ...");
      progressBarDialogRemoveClick.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressBarDialogRemoveClick.setProgress(0);
      progressBarDialogRemoveClick.setMax(100);
      progressBarDialogRemoveClick.show();

      // delete from the db
      final DocumentDatabase docDB = new DocumentDatabase(getApplicationContext());
      final String profileId = AuthCore.getInstance().getMemberId();
      MyTalriliaDataItem.MyTalriliaDataItemListener listener = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
         @Override
         public void onDocumentsRead(List<MyTalriliaDataItem> myTalriliaDataItems) {
            progressBarDialogRemoveClick.setMessage(getString(R.string.removing) + " .");
            Log.d("progressBar", "removeClick ... gotItems");
            int counter = 0;
            // One change listener is shared by every deletion issued below. Success and failure
            // both start the document service with command 1, but only success closes the screen;
            // failure keeps it open with a toast so the user can try again.
            DocumentDatabase.DatabaseChangeListener dl = new DocumentDatabase.DatabaseChangeListener() {
               @Override
               public void onChangeCompleted() {
                  Intent intent = new Intent(Intent.ACTION_SYNC, null, ProcedureSaveDetail.this.getApplicationContext(),
                        MyTalriliaDocumentService.class);
                  intent.putExtra("command", 1);
                  startService(intent);

                  Log.d("MARK", "deleted, lets finish");
                  progressBarDialogRemoveClick.setMessage(getString(R.string.removing) + " .....");
                  Log.d("progressBar", "removeClick ... deleted");
                  progressBarDialogRemoveClick.dismiss();
                  finish();
                  // Analytics reads mEditableItemId when the callback runs, not the savedItemId
                  // snapshot.
                  AnalyticsService.trackProcedureUnsaved(getApplicationContext(), Long.toString(mEditableItemId));
               }

               @Override
               public void problem() {
                  Intent intent = new Intent(Intent.ACTION_SYNC, null, ProcedureSaveDetail.this.getApplicationContext(),
                        MyTalriliaDocumentService.class);
                  intent.putExtra("command", 1);
                  startService(intent);

                  progressBarDialogRemoveClick.dismiss();
                  Toast.makeText(ProcedureSaveDetail.this, R.string.problem_saving_try_again, Toast.LENGTH_SHORT).show();
               }
            };
            for(MyTalriliaDataItem item : myTalriliaDataItems) {
               progressBarDialogRemoveClick.setMessage(getString(R.string.removing) + " ..");
               Log.d("progressBar", "removeClick ... onDocumentsRead " + counter);
               // An item matches on the same id when the saved id is non-zero, or on the same name
               // whatever its id. Example: id 0 and name "Knee" flags every item named "Knee",
               // while id 5 flags item 5 and any item with the snapshot name.
               if (((item.getId() == savedItemId) && (savedItemId != 0)) || item.getName().equals(savedItemName)) {
                  progressBarDialogRemoveClick.setMessage(getString(R.string.removing) + " ...");
                  Log.d("progressBar", "removeClick ... onDocumentsRead " + counter + " found");
                  Log.d("MARK", "lets delete");
                  progressBarDialogRemoveClick.setMessage(getString(R.string.removing) + " ....");
                  Log.d("progressBar", "removeClick ... onDocumentsRead " + counter + " found deleting");

                  docDB.flagDataItemAsDeleted(MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE, item, profileId, dl);
               }
            }
         }

         @Override
         public void onNoKey1() {
         }
      };
      docDB.getSavedDataItemsAsync(profileId, MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE, listener);
   }

   /**
    * Writes the form as a procedure record. The saved list is read first so that an entry with the
    * same name is replaced; otherwise a new entry is inserted.
    */
   public void saveClick(View v) {
      captureData("procedure_details", mEditableItemId, "save", "");

      // These tracking events fire when the button is tapped, before the write and whether or not
      // it succeeds.
      MyApplication.kochavaEvent("Procedure Save", null);
      EllenoTrackingManager.uploadPurchase (this, EllenoTrackingManager.PurchaseEvent.EVENT2, 0.0, "USD");

      final ProgressDialog progressBarDialogSaveClick = new ProgressDialog(this);
      progressBarDialogSaveClick.setCancelable(true);
      progressBarDialogSaveClick.setMessage(getString(R.string.saving));
      Log.d("progressBar", "saveClick ...");
      progressBarDialogSaveClick.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressBarDialogSaveClick.setProgress(0);
      progressBarDialogSaveClick.setMax(100);
      progressBarDialogSaveClick.show();

      final DocumentDatabase docDB = new DocumentDatabase(getApplicationContext());
      final String profileId = AuthCore.getInstance().getMemberId();
      final String name = save_detail_name_display.getText().toString();
      MyTalriliaDataItem.MyTalriliaDataItemListener listener = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
         @Override
         public void onDocumentsRead(List<MyTalriliaDataItem> myTalriliaDataItems) {
            boolean added = false;
            // Form values pass through a Procedure into a ProcedureDataItem, the type the database
            // calls take. The id comes from mEditableItemId, so a new entry carries the id from
            // the intent.
            Procedure item = new Procedure();
            item.setName(save_detail_name_display.getText().toString());
            item.setId(mEditableItemId);
            item.setDate(save_detail_date_display.getText().toString());
            item.setDoctor(et_doctor.getText().toString());
            item.setNotes(et_notes.getText().toString());
            ProcedureDataItem value = new ProcedureDataItem();

            value.setId(item.getId());
            value.setName(item.getName());
            value.setNotes(item.getNotes());
            value.setDoctor(item.getDoctor());
            value.setDate(item.getDate());

            DocumentDatabase.DatabaseChangeListener dl = new DocumentDatabase.DatabaseChangeListener() {
               @Override
               public void onChangeCompleted() {
                  // The finishing steps are wrapped in a Runnable so they can be posted to the UI
                  // thread after the custom log wrapper calls back.
                  final Runnable completedRunnable = new Runnable() {
                     @Override
                     public void run() {
                        Intent intent = new Intent(Intent.ACTION_SYNC, null, ProcedureSaveDetail.this.getApplicationContext(),
                              MyTalriliaDocumentService.class);
                        intent.putExtra("command", 1);
                        startService(intent);

                        progressBarDialogSaveClick.dismiss();
                        finish();
                        AnalyticsService.trackProcedureSaved(getApplicationContext(), Long.toString(mEditableItemId));
                     }
                  };

                  // Completion is chained: database change, then the wrapper's callback, then the
                  // Appboy event, then the runnable. The screen closes only after all of these.
                  AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport (
                        ProcedureSaveDetail.this,
                        "procedure_saved",
                        new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
                           @Override
                           public void onCustomLogWithOptionalTestingSupportCompleted() {
                              Appboy.getInstance(ProcedureSaveDetail.this).logCustomEvent("procedure_saved");
                              // runOnUiThread runs the dialog dismissal and finish on the UI
                              // thread, whichever thread the wrapper calls back on.
                              runOnUiThread(completedRunnable);
                           }
                        });
               }

               @Override
               public void problem() {
                  // Failure leaves the screen open and, unlike removeClick, starts no sync.
                  progressBarDialogSaveClick.dismiss();
                  Toast.makeText(ProcedureSaveDetail.this, R.string.problem_saving_try_again, Toast.LENGTH_SHORT).show();
               }
            };

            // The name is the key: every saved item with the form's name is replaced by value,
            // each call using the shared listener dl. Example: with a saved "Knee", the form name
            // "Knee" replaces it, while "Knee 2" inserts a new item.
            for(MyTalriliaDataItem cv : myTalriliaDataItems) {
               // if there is an object by this name it will replace it
               if (item != null && item.getName().equals(cv.getName())) {
                  docDB.replaceDataItem(MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE, cv, value, profileId, dl);
                  added = true;
               }
            }

            // if there is not an object by this name create one
            if(!added) {
               // Also reached when the saved list is empty.
               docDB.insertDataItem(value, profileId, dl);
            }
         }

         @Override
         public void onNoKey1() {

         }
      };
      docDB.getSavedDataItemsAsync(profileId, MyTalriliaDocument.DOCUMENT_TYPE.PROCEDURE, listener);
      // Runs right after the read is requested, before the listener is called.
      progressBarDialogSaveClick.setMessage(getString(R.string.saving));
   }

   /**
    * Opens ProcedureView for the current id, widened to long as that screen's "procedureId" extra,
    * and forwards mSessionId.
    */
   public void viewClick(View v) {
      captureData("procedure_details", mEditableItemId, "view_in_talrilia", "");

      Intent intent = new Intent(ProcedureSaveDetail.this, ProcedureView.class);
      intent.putExtra("procedureId", (long) mEditableItemId);
      intent.putExtra("sessionId", mSessionId);
      startActivity(intent);
   }

   /***************** BEGIN EDITING FILTERING ********************/
   TextWatcher filterTextWatcher = new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
         Log.d("MARK", "filter: " + s.toString() + ", " + mListView.getVisibility() + ", size:" + mAdapter.getCount());
      }

      @Override
      public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
         // Compares the text as it was before the change with a fixed string; on a match, the
         // procedures icon is placed at the right end of the filter box.
         if(arg0 != null) {
            if (arg0.toString().equals("winsto")) {
               mFilterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_procedures_32, 0);
            }
         }
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // The first keystroke swaps the shade overlay for the list.
         if(mListView.getVisibility() != View.VISIBLE) {
            mListView.setVisibility(View.VISIBLE);
            llShade.setVisibility(View.GONE);
         }
         if (mAdapter != null) {
            if (mAdapter.getFilter() != null) {
               if(s != null) {
                  // Trimmed before filtering, so "  knee " filters on "knee". When the adapter is
                  // null, the untrimmed text reaches the footer instead.
                  s = s.toString().trim();
                  mAdapter.getFilter().filter(s);
               }
            }
         }

         // Removing and re-adding keeps exactly one footer in the list, carrying the latest text.
         // The footer's first child must be a LinearLayout whose second child is the label, or
         // these casts fail.
         mListView.removeFooterView(mFooterHolder);
         LinearLayout linearLayoutFooter = (LinearLayout) mFooterHolder;
         LinearLayout llsub = (LinearLayout)linearLayoutFooter.getChildAt(0);
         TextView tv1 = (TextView)llsub.findViewById(R.id.dm_tv_footer);
         TextView tv = (TextView)llsub.getChildAt(1);
         // Example: typing knee gives the add_new_procedure string followed by a colon and "knee"
         // in quotes.
         String procedureStr = (getString(R.string.add_new_procedure) + ": \"" + s + "\"");
         tv.setText(procedureStr);
         mListView.addFooterView(mFooterHolder);
      }
   };
   /***************** END EDITING FILTERING ***********************/

   AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         Log.d("MARK", "item select! should hide me: " + position + ", id: " + getIntent().getIntExtra("id", 0));
         if(position == 0) {
            // footer: nothing to select
         } else {
            // we have an item by position:
            nameSelectedShowEditScreen((int)id, ((Cursor)parent.getItemAtPosition(position)).getString(((Cursor)parent.getItemAtPosition(position)).getColumnIndexOrThrow("name")));
         }
      }
   };

   // used when id is -1: a new item is being created
   MyTalriliaDataItem.MyTalriliaDataItemListener fillNameWorkFlowAdapterItemsListener = new MyTalriliaDataItem.MyTalriliaDataItemListener() {

      @Override
      public void onDocumentsRead(List<MyTalriliaDataItem> myTalriliaDataItems) {
         ProcedureDataItem newMedItem = null;
         Procedure item = new Procedure();
         item.setName(save_detail_name_display.getText().toString());
         item.setId(mEditableItemId);
         item.setDate(save_detail_date_display.getText().toString());
         item.setDoctor(et_doctor.getText().toString());
         item.setNotes(et_notes.getText().toString());
         newMedItem = new ProcedureDataItem();

         newMedItem.setId(item.getId());
         newMedItem.setName(item.getName());
         newMedItem.setNotes(item.getNotes());
         newMedItem.setDoctor(item.getDoctor());
         newMedItem.setDate(item.getDate());

         int counter = 0;
         for(MyTalriliaDataItem cv : myTalriliaDataItems) {
            // Exact, case-sensitive name comparison, the same rule the other listeners use.
            if(cv.getName().equals(save_detail_name_display.getText().toString())) {
               counter += 1;
            }
         }
      }

      @Override
      public void onNoKey1() {

      }
   };

}
