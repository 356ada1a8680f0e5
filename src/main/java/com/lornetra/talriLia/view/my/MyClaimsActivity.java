/*
 * Shows the signed-in member's saved claims as category rows, with a picker for choosing which
 * family member's claims to show. onCreate shows a loading overlay and starts an async read of
 * CLAIM documents. The claim listener stores them and then starts the FAMILY_MEMBER read. The
 * family listener sorts the members, selects the subscriber, filters the claims and reveals only
 * the categories that have entries. Tapping a category either asks for the password first, when
 * TalriliaCrypto.key1Exists reports false, or filters the selected member's claims by that
 * category and opens ClaimsView with the result.
 */
package com.lornetra.talriLia.view.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.my.ClaimDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.FamilyMemberDataItem;
import com.lornetra.talriLia.my.TalriliaClaimsList;
import com.lornetra.talriLia.my.TalriliaCrypto;
import com.lornetra.talriLia.my.TalriliaFamilyMemberList;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the click listener for every category row, so all row taps arrive in onClick below.
 */
public class MyClaimsActivity extends TalriliaBaseActivity
        implements OnClickListener {
    /**
     * Kept as a field so the listener callbacks can dismiss the same dialog instance that
     * showPasswordVerifyDialog created.
     */
    VerifyPasswordDialog mVerifyPasswordDialog;
    /**
     * The last tapped category row, saved before any password check so that showTheRightClaims can
     * still read its id once the password is verified.
     */
    private View mLoggedInView;
    TextView medicalTextView = null;
    TextView dentalTextView = null;
    TextView visionTextView = null;
    TextView healthLineTextView = null;
    TextView pharmacyTextView = null;
    TextView HSATextView = null;
    TextView LTDTextView = null;
    TextView LOATextView = null;
    TextView BehaviorTextView = null;
    TextView memberServiceTextView = null;
    TextView employeeAssistanceTextView = null;
    TextView memberText = null;
    /**
     * Holds every claim document read for the current member; both filtering methods read from
     * this list.
     */
    ArrayList<ClaimDataItem> listOfClaims = new ArrayList<>();
    TalriliaFamilyMemberList listOfFamilyMembers = new TalriliaFamilyMemberList();
    /**
     * Rebuilt by listOfClaimsByMember each time a member is chosen; listOfMemberClaimsByType reads
     * from it.
     */
    TalriliaClaimsList mClaimsForSelectedMember = new TalriliaClaimsList();
    /**
     * Rebuilt on each category tap and passed to ClaimsView as a parcelable extra.
     */
    TalriliaClaimsList mClaimsForSelectedMemberByType = new TalriliaClaimsList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the window content from appearing in screenshots or on non-secure
        // displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.my_insurance_claims);

        TextView tv = (TextView) findViewById(R.id.progressText);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.progressRelativeLayout);

        // Overlay side margin is a tenth of the screen width, e.g. 1080 gives 108; on large
        // screens it is width / 4.5, e.g. 1080 gives 240.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        int margin = width / 10;
        //this layout has a larger horizontal margin on large screens
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            margin = (int) (width / 4.5);
        }

        tv.setText(getString(R.string.just_loading));
        tv.setTextAppearance(this.getApplicationContext(), R.style.TextInfoOverlay);

        RelativeLayout.LayoutParams rlparams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin is a third of the screen height, e.g. 1920 gives 640, and the overlay is
        // also centred in its parent.
        rlparams.setMargins(margin, height / 3, margin, rlparams.bottomMargin);
        rlparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.setLayoutParams(rlparams);
        rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundborder));

        // The overlay stays up until the family-member callback sets it to INVISIBLE; it is not
        // hidden on the no-claims path.
        setProgressBarVisible(View.VISIBLE);
        // The claim callback calls hideTextViewRows, which uses the row fields assigned below, so
        // this relies on the result arriving after onCreate has returned.
        this.getClaims();
        memberText = (TextView) findViewById(R.id.memberText);
        medicalTextView = (TextView) findViewById(R.id.medical);
        dentalTextView = (TextView) findViewById(R.id.dental);
        visionTextView = (TextView) findViewById(R.id.vision);
        healthLineTextView = (TextView) findViewById(R.id.informed_health_line);
        pharmacyTextView = (TextView) findViewById(R.id.pharmacy);
        HSATextView = (TextView) findViewById(R.id.hsa);
        LTDTextView = (TextView) findViewById(R.id.ltd);
        LOATextView = (TextView) findViewById(R.id.leave_loa);
        BehaviorTextView = (TextView) findViewById(R.id.behaviour);
        memberServiceTextView = (TextView) findViewById(R.id.member_services);
        employeeAssistanceTextView = (TextView) findViewById(R.id.employee_assistance);

        medicalTextView.setOnClickListener(this);
        dentalTextView.setOnClickListener(this);
        visionTextView.setOnClickListener(this);
        healthLineTextView.setOnClickListener(this);
        pharmacyTextView.setOnClickListener(this);
        HSATextView.setOnClickListener(this);
        LTDTextView.setOnClickListener(this);
        LOATextView.setOnClickListener(this);
        BehaviorTextView.setOnClickListener(this);
        memberServiceTextView.setOnClickListener(this);
        employeeAssistanceTextView.setOnClickListener(this);
        // The arrow button and the member name label both open the same member chooser.
        OnClickListener memberClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortOptions();
            }
        };
        findViewById(R.id.memberBtn).setOnClickListener(memberClickListener);
        findViewById(R.id.memberText).setOnClickListener(memberClickListener);
    }

    /**
     * Shows or hides the spinner, its text and its container together.
     */
    final void setProgressBarVisible(int visible) {
        findViewById(R.id.progressBar).setVisibility(visible);
        findViewById(R.id.progressText).setVisibility(visible);
        findViewById(R.id.progressRelativeLayout).setVisibility(visible);
    }

    private MyTalriliaDataItem.MyTalriliaDataItemListener mClaimDocumentListener =
            new MyTalriliaDataItem.MyTalriliaDataItemListener() {
                @Override
                public void onDocumentsRead(List<MyTalriliaDataItem> documentList) {
                    // Only a non-null empty list counts as having no claims; dismissing that
                    // dialog with OK closes the screen.
                    if (documentList != null && documentList.size() == 0) {
                        AlertDialog.Builder alert_box =
                                new AlertDialog.Builder(getCurrentActivity());
                        alert_box.setTitle("Claims");
                        alert_box.setMessage(R.string.noclaimstoview);
                        alert_box.setNeutralButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        getCurrentActivity().finish();
                                    }
                                });
                        alert_box.create();
                        // If showing the dialog fails, the exception is swallowed and the screen
                        // is left as it is.
                        try {
                            alert_box.show();
                        } catch (Exception e) {

                        }
                    } else {
                        // Every row starts hidden, so later only categories that have claims for
                        // the chosen member are shown.
                        hideTextViewRows();
                        for (MyTalriliaDataItem document : documentList) {
                            // The cast assumes that every document of type CLAIM is a
                            // ClaimDataItem.
                            ClaimDataItem claim = (ClaimDataItem) document;
                            listOfClaims.add(claim);
                        }
                        // Members are read only after all claims are stored, so the first
                        // filtering pass sees the full claim list.
                        getFamilyMembers();
                    }
                }

                @Override
                public void onNoKey1() {
                    finish();
                }
            };

    private void getClaims() {
        String currentMember = AuthCore.getInstance().getMemberId();
        DocumentDatabase documentDatabase = new DocumentDatabase(this);
        documentDatabase.getSavedDataItemsAsync(currentMember, MyTalriliaDocument.DOCUMENT_TYPE.CLAIM,
                mClaimDocumentListener);
    }

    /**
     * Builds one menu row per family member in list order, so the tapped position `which` indexes
     * straight back into listOfFamilyMembers.
     */
    final void showSortOptions() {
        captureData("insurance_claims_history", 0L, "select_dependents");
        List<Map<String, String>> menuItemList = new ArrayList<Map<String, String>>();
        Map<String, String> menuItem = new HashMap<String, String>();
        for (int i = 0; i < listOfFamilyMembers.size(); i++) {
            FamilyMemberDataItem myFamilyMember = listOfFamilyMembers.get(i);
            menuItem = new HashMap<String, String>();
            // The icon is stored as a resource id string; SimpleAdapter binds a numeric string to
            // an ImageView as an image resource.
            menuItem.put("icon", String.valueOf(R.drawable.person_menu_icon));
            menuItem.put("name", myFamilyMember.getName());
            menuItemList.add(menuItem);
        }
        SimpleAdapter mSchedule =
                new SimpleAdapter(this, menuItemList, R.layout.one_line_list_item_with_image,
                        new String[]{"icon", "name"}, new int[]{R.id.image1, R.id.text1});
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setAdapter(mSchedule, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();
                // Rows are cleared before the new member's claims are filtered, so categories from
                // the previous member do not stay visible.
                hideTextViewRows();
                listOfClaimsByMember(which);
            }
        });
        android.app.AlertDialog menu = builder.create();
        menu.show();
    }

    @Override
    public void onClick(View v) {
        mLoggedInView = v;
        // Without the key the category is opened only after the password dialog reports success;
        // otherwise it opens at once.
        if (!TalriliaCrypto.key1Exists(this)) {
            showPasswordVerifyDialog();
        } else {
            showTheRightClaims();
        }
    }

    /**
     * Maps the tapped row id to a type string. Any unmatched id leaves type as "", and since every
     * string contains "", that filter would keep all of the member's claims.
     */
    final void showTheRightClaims() {
        Intent claimsIntent = new Intent(this, ClaimsView.class);
        // The extras of the intent that launched this screen are forwarded together with the
        // filtered list.
        Bundle b = getIntent().getExtras();
        String type = "";
        switch (mLoggedInView.getId()) {
            case R.id.medical:
                type = "medical";
                break;
            case R.id.dental:
                type = "dental";
                break;
            case R.id.pharmacy:
                type = "pharmacy";
                break;
            case R.id.vision:
                type = "vision";
                break;
            case R.id.member_services:
                type = "member_services";
                break;
            case R.id.employee_assistance:
                type = "employee_assistance";
                break;
            case R.id.hsa:
                type = "hsa";
                break;
            case R.id.ltd:
                type = "ltd";
                break;
            case R.id.leave_loa:
                type = "loa";
                break;
            case R.id.informed_health_line:
                type = "informed_health_line";
                break;
            case R.id.behaviour:
                type = "Behavioral Health";
                break;
        }
        // Must run before the parcel is added, so the extra holds this tap's filtered list and not
        // the previous one.
        this.listOfMemberClaimsByType(type);
        claimsIntent.putExtra("type", type);
        b.putParcelable("claimsForSelectedMemberByType", mClaimsForSelectedMemberByType);
        claimsIntent.putExtras(b);
        startActivity(claimsIntent);
        captureData("insurance_claims_history", 0L, type, "claim_type");

    }

    private void showPasswordVerifyDialog() {
        mVerifyPasswordDialog = new VerifyPasswordDialog(this,
                mVerifyPasswordDialogListener);
        mVerifyPasswordDialog.show();
    }

    private VerifyPasswordDialog.VerifyPasswordDialogListener mVerifyPasswordDialogListener =
            new VerifyPasswordDialog.VerifyPasswordDialogListener() {

                @Override
                public void onUserNotLoggedIn() {
                    // A login prompt is shown only when
                    // AppointmentSettingHelper.isActiveLoginSessionLow returns false.
                    if (!AppointmentSettingHelper.isActiveLoginSessionLow()) {
                        showLoginPrompt();
                    }
                }

                @Override
                public void onPasswordVerified() {
                    captureData("my_claims_submenu", 0L, "verify_password", "verify=success");
                    mVerifyPasswordDialog.dismiss();
                    // Resumes the tap that triggered the check, using the view saved in
                    // mLoggedInView.
                    showTheRightClaims();
                }

                @Override
                public void onCancelClicked() {
                    // Cancelling the password check also leaves the claims screen.
                    mVerifyPasswordDialog.dismiss();
                    finish();
                }
            };
    private MyTalriliaDataItem.MyTalriliaDataItemListener mFamilyMemberDocumentListener =
            new MyTalriliaDataItem.MyTalriliaDataItemListener() {
                @Override
                public void onDocumentsRead(List<MyTalriliaDataItem> documentList) {
                    // The field is initialised where it is declared, so this check passes unless
                    // it is set to null somewhere else.
                    if (listOfFamilyMembers != null) {
                        for (MyTalriliaDataItem myDocument : documentList) {
                            FamilyMemberDataItem myFamilyMember = (FamilyMemberDataItem) myDocument;
                            listOfFamilyMembers.add(myFamilyMember);
                        }

                        // sort the members by their number
                        Collections.sort(listOfFamilyMembers,
                                new Comparator<FamilyMemberDataItem>() {
                                    public int compare(FamilyMemberDataItem member1,
                                                       FamilyMemberDataItem member2) {
                                        return (member1.getNumber().compareTo(member2.getNumber()));
                                    }
                                });
                        // find the index of the subscriber, or use the first member
                        int subscriberIndex = 0;
                        for (int i = 0; i < listOfFamilyMembers.size(); i++) {
                            FamilyMemberDataItem member = listOfFamilyMembers.get(i);
                            if (member.getName().contains("SUBSCRIBER")) {
                                subscriberIndex = i;
                                break;
                            }
                        }
                        // Called before the size check; listOfClaimsByMember guards an empty list
                        // itself, so index 0 on an empty list never reaches get.
                        listOfClaimsByMember(subscriberIndex);
                        if (listOfFamilyMembers.size() > 0) {
                            String showMember =
                                    listOfFamilyMembers.get(subscriberIndex).getName();
                            memberText.setText(showMember);
                        }
                        // Hides the loading overlay once the first member's claims are shown.
                        setProgressBarVisible(View.INVISIBLE);
                    }
                }

                @Override
                public void onNoKey1() {
                    finish();
                }
            };

    /**
     * Selects member `which` and collects the claims whose member name is a substring of that
     * member's full name. For example, "A B (SUBSCRIBER)" contains "A B", so claims filed under "A
     * B" are kept. The selection, label and analytics are skipped when there are no members.
     */
    public void listOfClaimsByMember(int which) {
        this.mClaimsForSelectedMember.clear();
        if (listOfFamilyMembers != null && listOfFamilyMembers.size() > 0) {
            String selectedMember = listOfFamilyMembers.get(which).getName();
            ClaimDataItem claim;
            for (int i = 0; i < listOfClaims.size(); i++) {
                claim = listOfClaims.get(i);
                if (selectedMember.contains(claim.getMemberName())) {
                    this.mClaimsForSelectedMember.add(claim);
                    // Reveals the row for each kept claim's type; the caller must hide rows first
                    // or stale rows remain visible.
                    showTextViewRows(claim.getType());
                }
            }
            String showMember = listOfFamilyMembers.get(which).getName();
            memberText.setText(showMember);
            // Records the chosen member name for analytics.
            captureData("insurance_select_dependents", 0L, showMember);
        }
    }

    /**
     * Keeps the selected member's claims whose type contains `type` as a substring. For example,
     * "loa" also matches any type string that merely includes those letters.
     */
    public void listOfMemberClaimsByType(String type) {
        this.mClaimsForSelectedMemberByType.clear();
        ClaimDataItem claimType;

        for (int i = 0; i < mClaimsForSelectedMember.size(); i++) {
            claimType = mClaimsForSelectedMember.get(i);
            if (claimType.getType().contains(type)) {
                this.mClaimsForSelectedMemberByType.add(claimType);
            }
        }
    }

    /**
     * Resets all eleven category rows before showTextViewRows reveals the relevant ones.
     */
    final void hideTextViewRows() {
        medicalTextView.setVisibility(View.GONE);
        dentalTextView.setVisibility(View.GONE);
        visionTextView.setVisibility(View.GONE);
        healthLineTextView.setVisibility(View.GONE);
        pharmacyTextView.setVisibility(View.GONE);
        HSATextView.setVisibility(View.GONE);
        LTDTextView.setVisibility(View.GONE);
        LOATextView.setVisibility(View.GONE);
        BehaviorTextView.setVisibility(View.GONE);
        memberServiceTextView.setVisibility(View.GONE);
        employeeAssistanceTextView.setVisibility(View.GONE);
    }

    /**
     * Checks keywords in a fixed order and reveals only the first match, so a type containing both
     * "dental" and "medical" shows only the dental row. The "health_line" check also matches the
     * "informed_health_line" type sent by that row.
     */
    private void showTextViewRows(String claimType) {
        if (claimType.contains("dental")) {
            dentalTextView.setVisibility(View.VISIBLE);
        } else if (claimType.contains("medical")) {
            medicalTextView.setVisibility(View.VISIBLE);
        } else if (claimType.contains("vision")) {
            visionTextView.setVisibility(View.VISIBLE);
        } else if (claimType.contains("pharmacy")) {
            pharmacyTextView.setVisibility(View.VISIBLE);
        } else if (claimType.contains("health_line")) {
            healthLineTextView.setVisibility(View.VISIBLE);
        } else if (claimType.contains("member_services")) {
            memberServiceTextView.setVisibility(View.VISIBLE);
        } else if (claimType.contains("Behavioral Health")) {
            BehaviorTextView.setVisibility(View.VISIBLE);
        } else if (claimType.contains("employee_assistance")) {
            employeeAssistanceTextView.setVisibility(View.VISIBLE);
        } else if (claimType.contains("hsa")) {
            HSATextView.setVisibility(View.VISIBLE);
        } else if (claimType.contains("ltd")) {
            LTDTextView.setVisibility(View.VISIBLE);
        } else if (claimType.contains("loa")) {
            LOATextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the async FAMILY_MEMBER read for the signed-in member; its results go to
     * mFamilyMemberDocumentListener.
     */
    final void getFamilyMembers() {
        String currentMember = AuthCore.getInstance().getMemberId();
        DocumentDatabase documentDatabase = new DocumentDatabase(this);
        documentDatabase
                .getSavedDataItemsAsync(currentMember, MyTalriliaDocument.DOCUMENT_TYPE.FAMILY_MEMBER,
                        mFamilyMemberDocumentListener);
    }
}
