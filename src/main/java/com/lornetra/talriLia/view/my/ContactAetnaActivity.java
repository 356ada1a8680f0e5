/*
 * Lists the insurance programs that have saved contact info for the signed-in member and opens a
 * contact-detail screen for the tapped one. onCreate starts reading the member's CONTACT_INFO
 * documents, binds fifteen fixed text rows and routes all their clicks to onClick. When the read
 * returns, an empty result shows a dialog that finishes the activity. Otherwise every row is
 * hidden, each item is stored in listOfProgramNames, and the row whose keyword its program name
 * contains is shown. onClick turns the row id into a title, finds a matching stored item and
 * passes its name, phone and address to the detail screen as extras.
 */
package com.lornetra.talriLia.view.my;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.ContactDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem.MyTalriliaDataItemListener;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.List;

public class ContactAetnaActivity extends TalriliaBaseActivity implements OnClickListener {
    TextView medicalTextView = null;
    TextView dentalTextView = null;
    TextView visionTextView = null;
    TextView healthLineTextView = null;
    TextView pharmacyTextView = null;
    TextView HSATextView = null;
    TextView LTDTextView = null;
    TextView STDTextView = null;
    TextView BehaviorTextView = null;
    TextView LOATextView = null;
    TextView FSATextView = null;
    TextView memberServiceTextView = null;
    TextView employeeAssistanceTextView = null;
    TextView basicLifeTextView = null;
    TextView moneyforhealthTextView = null;
    /**
     * Holds contact items in the order the read delivered them. contactByType scans it front to
     * back, so this order decides which item wins when several match.
     */
    ArrayList<ContactDataItem> listOfProgramNames = new ArrayList<ContactDataItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        setContentView(R.layout.my_insurance_contacts);

        // The read is started before the rows below are bound, so mContactInfoListener relies on
        // being called after onCreate returns. If it were called earlier, hideTextViewRows would
        // find the view fields still null.
        getContactInfo();
        medicalTextView = (TextView)findViewById(R.id.medical);
        dentalTextView = (TextView)findViewById(R.id.dental);
        visionTextView = (TextView)findViewById(R.id.vision);
        healthLineTextView = (TextView)findViewById(R.id.informed_health_line);
        pharmacyTextView = (TextView)findViewById(R.id.pharmacy);
        HSATextView = (TextView)findViewById(R.id.hsa);
        LTDTextView = (TextView)findViewById(R.id.ltd);
        STDTextView = (TextView)findViewById(R.id.std);
        LOATextView = (TextView)findViewById(R.id.leave_loa);
        FSATextView = (TextView)findViewById(R.id.fsa);
        BehaviorTextView = (TextView)findViewById(R.id.behaviour);
        memberServiceTextView = (TextView)findViewById(R.id.member_services);
        employeeAssistanceTextView = (TextView)findViewById(R.id.employee_assistance);
        basicLifeTextView = (TextView)findViewById(R.id.basiclife);
        moneyforhealthTextView = (TextView)findViewById(R.id.moneyforhealth);

        medicalTextView.setOnClickListener(this);
        dentalTextView.setOnClickListener(this);
        visionTextView.setOnClickListener(this);
        healthLineTextView.setOnClickListener(this);
        pharmacyTextView.setOnClickListener(this);
        HSATextView.setOnClickListener(this);
        LTDTextView.setOnClickListener(this);
        STDTextView.setOnClickListener(this);
        LOATextView.setOnClickListener(this);
        FSATextView.setOnClickListener(this);
        BehaviorTextView.setOnClickListener(this);
        memberServiceTextView.setOnClickListener(this);
        employeeAssistanceTextView.setOnClickListener(this);
        basicLifeTextView.setOnClickListener(this);
        moneyforhealthTextView.setOnClickListener(this);
    }

    @SuppressWarnings("resource")
    private void getContactInfo() {
        AuthCore authcore = AuthCore.getInstance();
        String mmid = authcore.getMemberId();
        // Documents are looked up by the member id from the AuthCore singleton, and results arrive
        // in mContactInfoListener rather than as a return value.
        DocumentDatabase db = new DocumentDatabase(this);
        db.getSavedDataItemsAsync(mmid, MyTalriliaDocument.DOCUMENT_TYPE.CONTACT_INFO, mContactInfoListener);
    }

    private MyTalriliaDataItemListener mContactInfoListener = new MyTalriliaDataItemListener() {
        public void onDocumentsRead(List<MyTalriliaDataItem> dataItems) {
            // Only a non-null, empty list takes the dialog branch; any other result goes to the
            // row-showing branch.
            if ((dataItems != null) && (dataItems.size() == 0)) {
                Builder builder = new AlertDialog.Builder(getCurrentActivity());
                builder.setTitle("Contact Info");
                builder.setMessage(R.string.nocontactinfotoview);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        getCurrentActivity().finish();
                    }
                });
                builder.create();
                try {
                    builder.show();
                } catch (Exception e) {
                    // Failure to show the dialog is ignored
                }
            } else {
                // All rows are hidden first so that only programs present in the data become
                // visible; a program with no item keeps its row hidden.
                hideTextViewRows();
                String programName = "";
                for (MyTalriliaDataItem item : dataItems) {
                    // Every item of this document type must be a ContactDataItem, or the cast
                    // throws.
                    ContactDataItem contactItem = (ContactDataItem)item;
                    listOfProgramNames.add(contactItem);
                    programName = contactItem.getProgramName();
                    // This runs once per item and rows accumulate, since nothing inside the loop
                    // hides a row again.
                    showTextViewRows(programName);
                }
            }
        }

        // Ends the activity instead of showing any rows.
        public void onNoKey1() {
            finish();
        }
    };

    /**
     * Returns the first stored item whose program name contains the given title as a substring, or
     * null when none does. Example: the title "Money" matches any stored name containing that
     * word. An empty title matches the first stored item, because every string contains the empty
     * string.
     */
    public ContactDataItem contactByType(String programName) {
        ContactDataItem contactItem = null;
        int count = 0;

        while(count < listOfProgramNames.size()) {
            contactItem = listOfProgramNames.get(count);
            if(contactItem.getProgramName().contains(programName)) {
                return contactItem;
            }
            count++;
        }
        return null;
    }

    public void onClick(View v) {
        String programTitle = "";
        Intent i = new Intent(ContactAetnaActivity.this, ContactAetnaProgram.class);
        i.putExtra("sessionId", mSessionId);
        // There is no default case, so a view id outside these fifteen leaves programTitle empty,
        // and contactByType then returns the first stored item.
        switch(v.getId()) {
        case R.id.medical:
            programTitle = "Medical";
            break;
        case R.id.dental:
            programTitle = "Dental";
            break;
        case R.id.pharmacy:
            programTitle = "Pharmacy";
            break;
        case R.id.vision:
            programTitle = "Vision";
            break;
        case R.id.member_services:
            programTitle = "Member Services";
            break;
        case R.id.employee_assistance:
            programTitle = "Employee Assistance";
            break;
        case R.id.fsa:
            programTitle = "Flexible Spending Account";
            break;
        case R.id.hsa:
            programTitle = "Health Savings Account";
            break;
        case R.id.std:
            programTitle = "Short Term Disability";
            break;
        case R.id.ltd:
            programTitle = "Long Term Disability";
            break;
        case R.id.leave_loa:
            programTitle = "Leave of Absence";
            break;
        case R.id.informed_health_line:
            programTitle = "Informed Health";
            break;
        case R.id.behaviour:
            programTitle = "Behavioral Health";
            break;
        case R.id.moneyforhealth:
            programTitle = "Money";
            break;
        case R.id.basiclife:
            programTitle = "Basic Life Insurance";
            break;
        }

        // When no item matches, the intent is still started, but without TITLE and TEXT extras.
        ContactDataItem contactItem = contactByType(programTitle);
        if (contactItem != null) {
            i.putExtra("TITLE", String.format("%s Contact:", contactItem.getProgramName()));
            String message = "Program Name: " + contactItem.getProgramName() + "\n\n" + "Phone: " + contactItem.getPhone();
            // This is the message length up to the end of the phone number, before any address is
            // added: 14 + name + 2 + 7 + phone characters. For example, "Vision" with a
            // 14-character phone gives 43. The detail screen uses it to pick out links in the
            // phone section.
            i.putExtra("TDD_endlocation", message.length());
            // getAddress must not be null here. An empty address leaves the text ending at the
            // phone number.
            if (!contactItem.getAddress().isEmpty()) {
                message = message + "\n\n" + "Address:" + "\n" + contactItem.getAddress() + "\n\n" + "\n";
            }
            i.putExtra("TEXT", message);
        }
        startActivity(i);
        // The usage record is sent after startActivity, with an empty title when no case matched.
        captureData("insurance_contact", 0, programTitle, "contact_select");
    }

    final void hideTextViewRows() {
        /*
         * Function hides all the TextView Rows in the layout
         *
         * Input parameters: None Return Values: None
         */
        medicalTextView.setVisibility(View.GONE);
        dentalTextView.setVisibility(View.GONE);
        visionTextView.setVisibility(View.GONE);
        healthLineTextView.setVisibility(View.GONE);
        pharmacyTextView.setVisibility(View.GONE);
        HSATextView.setVisibility(View.GONE);
        LTDTextView.setVisibility(View.GONE);
        STDTextView.setVisibility(View.GONE);
        LOATextView.setVisibility(View.GONE);
        FSATextView.setVisibility(View.GONE);
        BehaviorTextView.setVisibility(View.GONE);
        memberServiceTextView.setVisibility(View.GONE);
        employeeAssistanceTextView.setVisibility(View.GONE);
        basicLifeTextView.setVisibility(View.GONE);
        moneyforhealthTextView.setVisibility(View.GONE);
    }

    /**
     * Shows at most one row per call, because the first keyword in this chain that the name
     * contains wins. A name containing both "Dental" and "Medical" shows only the dental row. The
     * keywords are the same fifteen titles onClick sends to contactByType, so a shown row always
     * finds a stored item when tapped.
     */
    final void showTextViewRows(String name) {
        if (name.contains("Dental")) {
            dentalTextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Medical")) {
            medicalTextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Vision")) {
            visionTextView.setVisibility(View.VISIBLE);
        }else if (name.contains("Pharmacy")) {
            pharmacyTextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Informed Health")) {
            healthLineTextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Member Services")) {
            memberServiceTextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Employee Assistance")) {
            employeeAssistanceTextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Health Savings Account")) {
            HSATextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Long Term Disability")) {
            LTDTextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Short Term Disability")) {
            STDTextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Behavioral Health")) {
            BehaviorTextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Leave of Absence")) {
            LOATextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Flexible Spending Account")) {
            FSATextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Basic Life Insurance")) {
            basicLifeTextView.setVisibility(View.VISIBLE);
        } else if (name.contains("Money")) {
            moneyforhealthTextView.setVisibility(View.VISIBLE);
        }
    }
}
