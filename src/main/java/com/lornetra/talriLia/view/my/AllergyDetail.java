/*
 * Create-and-edit screen for one allergy record. A non-empty "savedItem" JSON extra puts it into
 * edit mode: the item is parsed, the form is filled and Remove is shown. Save builds an item from
 * the form, requires a name, and inserts or replaces it in DocumentDatabase under the current
 * member id; Remove flags the saved item as deleted. Both go through mSaveListener, which logs a
 * custom analytics event, starts an immediate document-service sync and closes the screen. Dates
 * are stored as "yyyy-MM-dd'T'HH:mm:ssZ" and shown as MM/dd/yyyy.
 */
package com.lornetra.talriLia.view.my;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.appboy.Appboy;
import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.AllergyDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.talrilia.auth.AuthCore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AllergyDetail extends TalriliaBaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.allergy_save_detail);

        // Tracks that the edit screen was opened, whether for a new item or an existing one.
        captureData("my_allergies", 0, "edit_screen_talrilia", null);
        
        mNameText     = (EditText) findViewById(R.id.nameText);
        mReactionText = (EditText) findViewById(R.id.reactionText);
        mDateText     = (TextView) findViewById(R.id.dateText);
        mNotesText    = (EditText) findViewById(R.id.notesText);
        mSaveButton   = (Button) findViewById(R.id.saveButton1);
        mSaveButton2   = (Button) findViewById(R.id.saveButton2);
        mRemoveButton = (Button) findViewById(R.id.removeButton);

        mSaveButton.setOnClickListener(mOnClickListener);
        mSaveButton2.setOnClickListener(mOnClickListener);
        mRemoveButton.setOnClickListener(mOnClickListener);
        mDateText.setOnClickListener(mOnClickListener);
        
        Intent i = getIntent();
        
        String savedItemJson = i.getStringExtra("savedItem");
        // The key is stored in the parsed AllergyDataItem along with its JSON.
        String itemKey       = i.getStringExtra("itemKey");
        
        // An absent or empty JSON extra means a new item, so Remove stays hidden.
        if (!TextUtils.isEmpty(savedItemJson)) {
            mRemoveButton.setVisibility(View.VISIBLE);
            try {
                JSONObject item = new JSONObject(savedItemJson);
                mSavedItem = new AllergyDataItem(item, itemKey);
                populateViewFromSaved();
            } catch (JSONException e) {
                // On malformed JSON mSavedItem stays null and the form stays blank, so a later
                // save goes down the insert path.
                e.printStackTrace();
            }
        } else {
            mRemoveButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsService.showMyHealthguideAllergyDetailScreen(this);
    }

    /**
     * Only non-null fields overwrite the views. A date that fails to parse leaves mDate null and
     * the date label untouched, and the picker then starts from today.
     */
    private void populateViewFromSaved() {
        if (mSavedItem != null) {
            String name = mSavedItem.getName();
            String reaction = mSavedItem.getReaction();
            String notes = mSavedItem.getNotes();
            String date = mSavedItem.getDate();
            if (date != null) {
                // The Z pattern letter parses an RFC 822 offset such as "-0500" after the seconds;
                // the same pattern is used for encoding in constructDataItemFromView.
                SimpleDateFormat decodingFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                try {
                    mDate = decodingFormat.parse(date);
                    populateDateView();
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
            if (name != null) {
                mNameText.setText(name);
            }
            if (reaction != null) {
                mReactionText.setText(reaction);
            }
            if (notes != null) {
                mNotesText.setText(notes);
            }
        }
    }
    
    /**
     * Empty text fields are left unset rather than stored as empty strings. The saved item's etag
     * is carried over so a replace refers to the version it edited.
     */
    private AllergyDataItem constructDataItemFromView() {
        AllergyDataItem thisItem = new AllergyDataItem();
        
        if (mSavedItem != null) {
            thisItem.setEtag(mSavedItem.getEtag());
        }
        if (mDate != null) {
            SimpleDateFormat encodingFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            String formattedDate = encodingFormat.format(mDate);
            thisItem.setDate(formattedDate);
        }
        String name = mNameText.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            thisItem.setName(name);
        }
        String reaction = mReactionText.getText().toString();
        if (!TextUtils.isEmpty(reaction)) {
            thisItem.setReaction(reaction);
        }
        String notes = mNotesText.getText().toString();
        if (!TextUtils.isEmpty(notes)) {
            thisItem.setNotes(notes);
        }
        
        return thisItem;
    }
    
    /**
     * Only the name is required. A missing name shows an error dialog and stops the save.
     */
    private boolean validateDataItem(AllergyDataItem item) {
        boolean result = true;
        
        if (TextUtils.isEmpty(item.getName())) {
            showMissingFieldError("Name");
            result = false;
        }
        
        return result;
    }
    
    private void showMissingFieldError(String fieldName) {
        String messageDlgTitle = "The following field is required: \"" + fieldName + "\"";
        showErrorDialog(messageDlgTitle);
    }
    
    /**
     * A null mSavedItem means a new record and an insert. Otherwise the replace receives both the
     * old item and the new one, whose etag is set from the old item.
     */
    final void doSave() {
        AllergyDataItem itemToSave = constructDataItemFromView();
        if (validateDataItem(itemToSave)) {
            AnalyticsService.trackMyHealthguideAllergySaved(this);
            captureData("my_allergies", 0, "save", null);
            if (mSavedItem == null) {
                DocumentDatabase ddb = new DocumentDatabase(AllergyDetail.this);
                ddb.insertDataItem(itemToSave, AuthCore.getInstance().getMemberId(), mSaveListener);
            } else {
                itemToSave.setEtag(mSavedItem.getEtag());
                DocumentDatabase ddb = new DocumentDatabase(AllergyDetail.this);
                String memberId = AuthCore.getInstance().getMemberId();
                ddb.replaceDataItem(MyTalriliaDocument.DOCUMENT_TYPE.ALLERGY, mSavedItem, itemToSave, memberId, mSaveListener);
            }
        }
    }
    
    /**
     * The record is flagged as deleted rather than dropped. It shares mSaveListener, so a
     * successful remove also triggers the sync and closes the screen.
     */
    final void doRemove() {
        AnalyticsService.trackMyHealthguideAllergyUnsaved(this);
        captureData("my_allergies", 0, "remove", null);
        DocumentDatabase ddb = new DocumentDatabase(AllergyDetail.this);
        String memberId = AuthCore.getInstance().getMemberId();
        ddb.flagDataItemAsDeleted(MyTalriliaDocument.DOCUMENT_TYPE.ALLERGY, mSavedItem, memberId, mSaveListener);
    }
    
    /**
     * Starts from mDate so the stored time of day survives. The month is zero-based, as both
     * DatePicker and Calendar use it, so it passes through unchanged. mDate must be non-null,
     * which showDatePicker ensures before the dialog can call back.
     */
    final void applySelectedDate(int day, int month, int year) {
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTime(mDate);
        selectedDate.set(Calendar.DATE, day);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.YEAR, year);
        mDate = selectedDate.getTime();
        populateDateView();
    }
    
    private void populateDateView() {
        // Shows only the date part, although the encoded value keeps the full time and offset.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        mDateText.setText(sdf.format(mDate));
    }
    
    final void showDatePicker() {
        // With no date yet, the picker opens on today, and the current time of day becomes part of
        // any date the user picks.
        if (mDate == null) {
            mDate = new Date();
        }
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.setTime(mDate);
        // The picker reports year, month, day, while applySelectedDate takes day, month, year; the
        // arguments are reordered here.
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                applySelectedDate(day, month, year);
            }
        };
        DatePickerDialog dpd = new DatePickerDialog(this, datePickerListener, 
                selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), 
                selectedDate.get(Calendar.DATE));
        dpd.show();
    }
    
    /**
     * Shared by insert, replace and remove. Only a completed change closes the activity; problem()
     * just logs, so the user stays on the form.
     */
    private DocumentDatabase.DatabaseChangeListener mSaveListener = new DocumentDatabase.DatabaseChangeListener() {
        
        @Override
        public void onChangeCompleted() {
            Runnable changeCompletedRunnable = new Runnable() {
                @Override
                public void run() {
                    // Request an immediate sync of the document service.
                    Intent i = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(),
                            MyTalriliaDocumentService.class);
                    // Command 1 asks MyTalriliaDocumentService for an immediate sync of the
                    // document service.
                    i.putExtra("command", 1);
                    startService(i);

                    // Finish the Activity.
                    finish();
                }
            };

            // The analytics event is logged only after the wrapper calls back. runOnUiThread then
            // moves the sync request and finish() onto the main thread, whichever thread that
            // callback arrives on.
            AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport( AllergyDetail.this, "allergy_saved", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
                @Override
                public void onCustomLogWithOptionalTestingSupportCompleted() {
                    Appboy.getInstance( AllergyDetail.this ).logCustomEvent( "allergy_saved" );
                    runOnUiThread(changeCompletedRunnable);
                }
            } );
        }
        
        @Override
        public void problem() {
            Log.i("SAM", "couldn't save allergy");
        }

    };
    
    /**
     * Both save buttons run the same doSave; tapping the date label opens the picker.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.saveButton1:
                 doSave();
                 break;
                case R.id.saveButton2:
                 doSave();
                 break;
                case R.id.dateText:
                 showDatePicker();
                 break;
                case R.id.removeButton:
                 doRemove();
                 break;
                default:
                 break;
             }
        }
    };
    
    private EditText mNameText;
    private EditText mReactionText;
    private TextView mDateText;
    private EditText mNotesText;
    private Button mSaveButton;
    private Button mSaveButton2;
    private Button mRemoveButton;
    
    /**
     * Null for a new item, or when the savedItem JSON could not be parsed.
     */
    private AllergyDataItem mSavedItem;
    /**
     * Stays null until a saved date is parsed or the picker is opened; while null, no date is
     * written to the item.
     */
    private Date mDate;

}
