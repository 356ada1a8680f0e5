/*
 * Fills the form from the item passed in. On save it builds a fresh AppointmentDataItem from the
 * fields, looks its key up in the member's stored appointments, and replaces the match or inserts
 * the item. Remove flags the loaded item as deleted. Both writes report to mChangeListener, so the
 * screen closes only when the store reports the change complete; a reported problem leaves it
 * open.
 */
package com.lornetra.talriLia.view.my;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.my.AppointmentDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.talrilia.auth.AuthCore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits an appointment the user keeps by hand (a "my-appointments" document item) or creates one. MyAppointments
 * opens it with the item's JSON ("savedItem") and key ("itemKey"), or with no extras to add a new one; the date is
 * stored in the form MyAppointments reads ("yyyy-MM-dd'T'HH:mm:ssZ").
 */
public class SavedAppointmentCustom extends TalriliaBaseActivity {
    /**
     * Z writes the zone offset, so a 14:05 time in a zone five hours behind UTC ends in
     * T14:05:00-0500; parsing and formatting both use this pattern, so they stay consistent.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Null when adding a new appointment; it is set only when the savedItem extra parses as JSON.
     */
    AppointmentDataItem mAppointment;
    private EditText mDoctorText;
    private EditText mPatientText;
    private EditText mReasonText;
    private EditText mNotesText;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_appointment_custom);
        mDoctorText = (EditText) findViewById(R.id.doctorText);
        mPatientText = (EditText) findViewById(R.id.patientText);
        mReasonText = (EditText) findViewById(R.id.reasonText);
        mNotesText = (EditText) findViewById(R.id.notesText);
        mDatePicker = (DatePicker) findViewById(R.id.datePicker);
        mTimePicker = (TimePicker) findViewById(R.id.timePicker);
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                remove();
            }
        });

        // A missing extra or JSON that won't parse leaves mAppointment null, so the screen acts as
        // for a new appointment and hides Remove.
        String savedItem = getIntent().getStringExtra("savedItem");
        if (savedItem != null) {
            try {
                mAppointment = new AppointmentDataItem(new JSONObject(savedItem), null);
                // The key is kept apart from the JSON so save() can find and replace the same
                // stored item.
                mAppointment.setItemKey(getIntent().getStringExtra("itemKey"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mAppointment != null) {
            mDoctorText.setText(mAppointment.getDoctor().getName());
            mPatientText.setText(mAppointment.getPatientInfo().getName());
            mReasonText.setText(mAppointment.getAppointmentDetails().getReason());
            mNotesText.setText(mAppointment.getNotes());
            try {
                Calendar c = Calendar.getInstance();
                // The stored string is read with the same pattern save() writes; a value that
                // can't be parsed is logged and leaves the pickers at their initial values.
                c.setTime(new SimpleDateFormat(DATE_TIME_FORMAT).parse(mAppointment.getAppointmentDetails().getDateTime()));
                // Calendar.MONTH and DatePicker both count months from 0, so the value passes
                // straight through.
                mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                // TimePicker.setHour and setMinute, like getHour and getMinute in save(), need API
                // level 23 or newer.
                mTimePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
                mTimePicker.setMinute(c.get(Calendar.MINUTE));
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // A new appointment has nothing to delete, so Remove is hidden and remove() is reached
            // only with mAppointment set.
            findViewById(R.id.removeButton).setVisibility(View.GONE);
        }
    }

    /**
     * Blank fields become null rather than an empty string, so the item stores no value for them.
     */
    private static String text(EditText field) {
        return TextUtils.isEmpty(field.getText().toString()) ? null : field.getText().toString();
    }

    /**
     * Builds a new item instead of editing mAppointment, so only the key is carried over from the
     * loaded item; fields the form doesn't show are not copied.
     */
    final void save() {
        final AppointmentDataItem original = mAppointment;
        AppointmentDataItem item = new AppointmentDataItem();
        // Keeping the loaded key lets the lookup below replace the stored item; a new appointment
        // gets a random UUID and so normally takes the insert branch.
        item.setItemKey(original != null ? original.getItemKey() : UUID.randomUUID().toString());
        AppointmentDataItem.Doctor doctor = new AppointmentDataItem.Doctor();
        doctor.setName(text(mDoctorText));
        item.setDoctor(doctor);
        AppointmentDataItem.PatientInfo patient = new AppointmentDataItem.PatientInfo();
        patient.setName(text(mPatientText));
        item.setPatientInfo(patient);
        AppointmentDataItem.AppointmentDetails details = new AppointmentDataItem.AppointmentDetails();
        Calendar c = Calendar.getInstance();
        // Seconds are set to 0; milliseconds stay from getInstance(), but the pattern drops them.
        c.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mTimePicker.getHour(),
                mTimePicker.getMinute(), 0);
        details.setDateTime(new SimpleDateFormat(DATE_TIME_FORMAT).format(c.getTime()));
        details.setReason(text(mReasonText));
        item.setAppointmentDetails(details);
        item.setNotes(text(mNotesText));
        captureData("my_appointments", 0L, "save", null);

        // The lookup is asynchronous, so save() returns before anything is written; the final
        // locals are what the callback uses.
        final DocumentDatabase database = new DocumentDatabase(getApplicationContext());
        final String memberId = AuthCore.getInstance().getMemberId();
        final AppointmentDataItem newItem = item;
        // A stored item with the key is replaced, otherwise the item is inserted.
        database.getSavedDataItemByKeyAsync(memberId, MyTalriliaDocument.DOCUMENT_TYPE.APPOINTMENT, item.getItemKey(),
                new MyTalriliaDataItem.MyTalriliaDataItemListener() {
                    public void onNoKey1() {
                    }

                    public void onDocumentsRead(List<MyTalriliaDataItem> items) {
                        // Only the first match is replaced; an empty list or a null first entry
                        // counts as no match.
                        if (items.size() > 0 && items.get(0) != null) {
                            database.replaceDataItem(MyTalriliaDocument.DOCUMENT_TYPE.APPOINTMENT, items.get(0), newItem,
                                    memberId, mChangeListener);
                        } else {
                            database.insertDataItem(newItem, newItem.getItemKey(), memberId, mChangeListener);
                        }
                    }
                });
    }

    final void remove() {
        captureData("my_appointments", 0L, "delete", null);
        new DocumentDatabase(getApplicationContext()).flagDataItemAsDeleted(MyTalriliaDocument.DOCUMENT_TYPE.APPOINTMENT,
                mAppointment, AuthCore.getInstance().getMemberId(), mChangeListener);
    }

    /** After a local change the document service syncs (command 1) and the screen closes. */
    private final DocumentDatabase.DatabaseChangeListener mChangeListener = new DocumentDatabase.DatabaseChangeListener() {
        public void onChangeCompleted() {
            Intent intent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(),
                    MyTalriliaDocumentService.class);
            intent.putExtra("command", 1);
            startService(intent);
            finish();
        }

        // A failed write does nothing here, so the screen stays open with the user's input.
        public void problem() {
        }
    };
}
