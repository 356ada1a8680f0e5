/*
 * Displays a member's stored insurance ID cards, letting the user pick a family member and then
 * one of four card types. Creation starts an asynchronous family member load; its listener sorts
 * the members, picks a default and calls showAvailableCards, which reveals only the card rows the
 * database lists for that member. Tapping a card row saves the view in mLoggedInView and, when no
 * key1 exists, goes through a password dialog before showTheRightCards requests the image
 * asynchronously. The image listener then shows matching cards in a RotatingAnimation. mMemberId
 * is state shared by the default selection, the member picker and the card filter in the image
 * listener.
 */
package com.lornetra.talriLia.view.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.layout.RotatingAnimation;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.FamilyMemberDataItem;
import com.lornetra.talriLia.my.IdCardDataItem;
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
 * Shows various insurance id cards and also provides support for switching between family members
 */
public class IdCardsAetnaActivity extends TalriliaBaseActivity implements OnClickListener
{
    /**
     * Created on each card tap when key1 is missing; the listener dismisses it through this field.
     */
    VerifyPasswordDialog mVerifyPasswordDialog;
    /**
     * Member id from AuthCore, read once in onCreate and passed as the profile to
     * getAvailableIdCards.
     */
    String profileId = null;
    /**
     * Card type name: medical, dental, pharmacy or vision, or empty if the tapped view matched
     * none. It is compared with each loaded card's program name.
     */
    String mSelectedImageName = null;
    /**
     * Selected family member as a decimal string, starting at 0. showAvailableCards uses it as a
     * list index, and the image listener compares it to each card's member name.
     */
    String mMemberId = "0";
    TextView memberText = null;
    TextView medicalTextView = null;
    TextView dentalTextView = null;
    TextView visionTextView = null;
    TextView pharmacyTextView = null;
    /**
     * Last card row tapped, kept so showTheRightCards can still read it after the password dialog
     * succeeds.
     */
    private View mLoggedInView;
    /**
     * Filled and sorted by the family member listener; memberText and the picker rows follow this
     * list's order.
     */
    TalriliaFamilyMemberList listOfFamilyMembers = new TalriliaFamilyMemberList();
    /**
     * Replaced on each showTheRightCards call; the image listener shows the loaded card in
     * whichever instance is current.
     */
    RotatingAnimation rotatingCard;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE treats the window content as secure, blocking screenshots and display on
        // non-secure outputs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.my_insurance_idcards);
        memberText = (TextView) findViewById(R.id.memberText);

        profileId = AuthCore.getInstance().getMemberId();

        // Set view onclickListeners.
        medicalTextView = (TextView) findViewById(R.id.medical);
        dentalTextView = (TextView) findViewById(R.id.dental);
        visionTextView = (TextView) findViewById(R.id.vision);
        pharmacyTextView = (TextView) findViewById(R.id.pharmacy);
        medicalTextView.setOnClickListener(this);
        dentalTextView.setOnClickListener(this);
        visionTextView.setOnClickListener(this);
        pharmacyTextView.setOnClickListener(this);

        // Set member selection text view on click listeners.
        OnClickListener listener = new OnClickListener()
        {
            public void onClick(View v)
            {
                showSortOptions();
            }
        };
        // Both the button and the member text open the same member picker.
        findViewById(R.id.memberBtn).setOnClickListener(listener);
        findViewById(R.id.memberText).setOnClickListener(listener);

        TextView progressTextView = (TextView) findViewById(R.id.progressText);
        RelativeLayout progressRelativeLayout = (RelativeLayout) findViewById(R.id.progressRelativeLayout);

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // Progress overlay side margin is a tenth of the width, or width / 4.5 on large screens;
        // e.g. a 1080-pixel width gives 108, or 240 on a large screen.
        int margin = screenWidth / 10;
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
            margin = (int) (screenWidth / 4.5);
        progressTextView.setText(getString(R.string.just_loading));
        progressTextView.setTextAppearance(getApplicationContext(), R.style.TextInfoOverlay);
        android.widget.RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Top margin is a third of the screen height; the bottom margin keeps the params' existing
        // value.
        progressLayoutParams.setMargins(margin, screenHeight / 3, margin, progressLayoutParams.bottomMargin);
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressRelativeLayout.setLayoutParams(progressLayoutParams);
        progressRelativeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundborder));

        // Asynchronous; the family member listener completes setup by selecting a default member
        // and revealing their cards.
        getFamilyMembers();
    }

    /**
     * Spinner, text and bordered container change together, so callers pass VISIBLE or INVISIBLE
     * once.
     */
    final void setProgressBarVisible(int visibility)
    {
        findViewById(R.id.progressBar).setVisibility(visibility);
        findViewById(R.id.progressText).setVisibility(visibility);
        findViewById(R.id.progressRelativeLayout).setVisibility(visibility);
    }

    /**
     * Creates a dialog menu for the different member text
     */
    final void showSortOptions()
    {
        captureData("insurance_card", 0, "select_dependents");
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        Map<String, String> imagesInfo = new HashMap<String, String>();

        for (int i = 0; i < listOfFamilyMembers.size(); i++)
        {
            FamilyMemberDataItem member = listOfFamilyMembers.get(i);
            Map<String, String> item = new HashMap<String, String>();
            // The drawable id is stored as a string; SimpleAdapter binds such a string to the
            // ImageView image1 as an image resource.
            item.put("icon", String.valueOf(R.drawable.person_menu_icon));
            item.put("name", member.getName());
            data.add(item);
        }

        // Rows follow listOfFamilyMembers order, so the tapped position 'which' is a list
        // position.
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.one_line_list_item_with_image, new String[] {
                "icon", "name", }, new int[] { R.id.image1, R.id.text1, });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Rows are hidden first so that rows from the previously selected member don't
                // stay visible.
                hideTextViewRows();

                for (int i = 0; i < listOfFamilyMembers.size(); i++)
                {
                    FamilyMemberDataItem member = listOfFamilyMembers.get(i);
                    // The tapped position is matched against each member's number string, so
                    // selection relies on numbers equalling list positions after sorting; e.g.
                    // position 2 selects the member whose number is "2". If none matches,
                    // mMemberId keeps its previous value.
                    String number = Integer.valueOf(which).toString();
                    String name = "";
                    if (member.getNumber().compareTo(number) == 0)
                    {
                        mMemberId = number;
                        name = member.getName();
                    }
                    // Runs once per member, sending an empty name for every member except the
                    // matched one.
                    captureData("insurance_select_dependents", 0, name);
                }

                // mMemberId is used here as a list index to look up the displayed name.
                showAvailableCards(mMemberId);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Hide the card text views
     */
    final void hideTextViewRows()
    {
        medicalTextView.setVisibility(View.GONE);
        dentalTextView.setVisibility(View.GONE);
        visionTextView.setVisibility(View.GONE);
        pharmacyTextView.setVisibility(View.GONE);
    }

    /**
     * Show the correct card based on what "view" was clicked.
     */
    public void showTheRightCards()
    {
        rotatingCard = new RotatingAnimation(IdCardsAetnaActivity.this);
        mSelectedImageName = "";
        // An unrecognized view id leaves the name empty, which matches no loaded card's program
        // name.
        switch (mLoggedInView.getId())
        {
            case R.id.medical:
                mSelectedImageName = "medical";
                break;
            case R.id.dental:
                mSelectedImageName = "dental";
                break;
            case R.id.pharmacy:
                mSelectedImageName = "pharmacy";
                break;
            case R.id.vision:
                mSelectedImageName = "vision";
                break;
        }

        setProgressBarVisible(View.VISIBLE);
        // Asynchronous; mImageListener hides the progress overlay once documents arrive.
        getImage();
        captureData("insurance_card", 0, mSelectedImageName, "card_type");
    }

    @Override
    public void onClick(View v)
    {
        // Saved so showTheRightCards can read it after an asynchronous password check.
        mLoggedInView = v;

        // Without key1 the password dialog must succeed first; onPasswordVerified then continues
        // with the same saved view.
        if (!TalriliaCrypto.key1Exists(this))
            showPasswordVerifyDialog();
        else
            showTheRightCards();
    }

    /**
     * Shows verify dialog
     */
    private void showPasswordVerifyDialog()
    {
        mVerifyPasswordDialog = new VerifyPasswordDialog(this, mVerifyPasswordDialogListener);
        mVerifyPasswordDialog.show();
    }

    private VerifyPasswordDialog.VerifyPasswordDialogListener mVerifyPasswordDialogListener = new VerifyPasswordDialog.VerifyPasswordDialogListener()
    {

        @Override
        public void onUserNotLoggedIn()
        {
            // The login prompt appears only when isActiveLoginSessionLow returns false.
            if(!mAppointmentHelper.isActiveLoginSessionLow())
            {
                showLoginPrompt();
            }

        }

        @Override
        public void onPasswordVerified()
        {
            captureData("my_cards_submenu", 0, "verify_password", "verify=success");
            mVerifyPasswordDialog.dismiss();
            showTheRightCards();
        }

        @Override
        public void onCancelClicked()
        {
            mVerifyPasswordDialog.dismiss();
            // Cancelling closes the whole screen, not just the dialog.
            finish();
        }
    };

    /**
     * Shows the text row matching the given card name.
     * 
     * @param id
     *            - name of an available card.
     */
    private void showTextViewRows(String id)
    {
        // Substrings are tested in this order, so a name containing several type words reveals
        // only the first matching row, dental first.
        if (id.contains("dental"))
            dentalTextView.setVisibility(View.VISIBLE);
        else if (id.contains("medical"))
            medicalTextView.setVisibility(View.VISIBLE);
        else if (id.contains("vision"))
            visionTextView.setVisibility(View.VISIBLE);
        else if (id.contains("pharmacy"))
            pharmacyTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the member's card text views
     * 
     * @param id
     *            - number id.
     */
    final void showAvailableCards(String id)
    {
        DocumentDatabase documentDatabase = new DocumentDatabase(this);
        List<String> availableCards = documentDatabase.getAvailableIdCards(profileId, id);
        // With no cards, a non-cancelable dialog finishes the activity on OK; execution still
        // continues below and sets the member name.
        if (availableCards == null || availableCards.isEmpty())
        {
            AlertDialog.Builder noCardBuilder = new AlertDialog.Builder(getCurrentActivity());
            noCardBuilder.setTitle("Insurance Cards");
            noCardBuilder.setMessage(R.string.noidcardstoview);
            noCardBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    getCurrentActivity().finish();

                }
            });
            noCardBuilder.setCancelable(false);
            noCardBuilder.create();
            noCardBuilder.show();
        }

        if (availableCards != null)
        {
            for (String card : availableCards)
            {
                showTextViewRows(card);
            }
        }

        if (listOfFamilyMembers != null && listOfFamilyMembers.size() > 0)
        {
            // id is parsed as a list index, so it must be a decimal from 0 to size minus 1;
            // otherwise Integer.valueOf or get throws.
            memberText.setText(listOfFamilyMembers.get(Integer.valueOf(id)).getName());
        }
    }

    /**
     * Queries for the selected card image
     */
    private void getImage()
    {
        // Requests by the logged-in member id, not mMemberId; filtering by family member happens
        // in the listener.
        String id = AuthCore.getInstance().getMemberId();
        DocumentDatabase documentDatabase = new DocumentDatabase(this);
        documentDatabase.getSavedIdCardImageAsync(mSelectedImageName, id, mImageListener);
    }

    private MyTalriliaDataItem.MyTalriliaDataItemListener mImageListener = new MyTalriliaDataItem.MyTalriliaDataItemListener()
    {

        @Override
        public void onNoKey1()
        {
            // Without key1 nothing can be read, so the screen closes.
            finish();
        }

        @Override
        public void onDocumentsRead(List<MyTalriliaDataItem> documents)
        {
            // A null list means the read failed; only a toast is shown.
            if (documents == null)
                Toast.makeText(IdCardsAetnaActivity.this, "Error loading insurance card", Toast.LENGTH_SHORT).show();
            else if (documents != null && documents.size() == 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
                builder.setTitle("Insurance Cards");
                builder.setMessage(R.string.noidcardstoview);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        getCurrentActivity().finish();

                    }
                });
                builder.create();
                // Any exception thrown while showing the dialog is swallowed, and the screen stays
                // open without it.
                try
                {
                    builder.show();
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                for (int i = 0; i < documents.size(); i++)
                {
                    IdCardDataItem card = (IdCardDataItem) documents.get(i);
                    // A card is shown only when its program name equals the selected type and its
                    // member name equals mMemberId; e.g. type "dental" with mMemberId "1" shows
                    // only cards whose member name is "1". Each match reuses the same
                    // rotatingCard.
                    if (card.getProgramName().compareTo(mSelectedImageName) == 0)
                    {
                        if (card.getMemberName().compareTo(mMemberId) == 0)
                        {
                            // Setting the card image can run out of memory; the error is reported
                            // with a toast instead of ending the app.
                            try
                            {
                                rotatingCard.show();
                                rotatingCard.setImage(card);
                            }
                            catch (OutOfMemoryError e)
                            {
                                Toast.makeText(IdCardsAetnaActivity.this, "Error loading insurance card",
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }
                // Reached even when no card matched, so the overlay is hidden with no card shown.
                setProgressBarVisible(View.INVISIBLE);
            }
        }
    };

    /**
     * Gets stored family members.
     */
    private void getFamilyMembers()
    {
        setProgressBarVisible(View.VISIBLE);
        String id = AuthCore.getInstance().getMemberId();
        DocumentDatabase documentDatabase = new DocumentDatabase(this);
        documentDatabase.getSavedDataItemsAsync(id, MyTalriliaDocument.DOCUMENT_TYPE.FAMILY_MEMBER, mFamilyMemberDocumentListener);
    }

    private MyTalriliaDataItem.MyTalriliaDataItemListener mFamilyMemberDocumentListener = new MyTalriliaDataItem.MyTalriliaDataItemListener()
    {

        @Override
        public void onNoKey1()
        {
            // Without key1 no members can be read, so the screen closes.
            finish();
        }

        @Override
        public void onDocumentsRead(List<MyTalriliaDataItem> documents)
        {
            // Expects a non-null list; each document is cast to FamilyMemberDataItem.
            for (MyTalriliaDataItem document : documents)
            {
                FamilyMemberDataItem talriliaFamilyMember = (FamilyMemberDataItem) document;
                listOfFamilyMembers.add(talriliaFamilyMember);
            }
            // Numbers are compared as strings, so "10" sorts before "2".
            Collections.sort(listOfFamilyMembers, new Comparator<FamilyMemberDataItem>()
            {
                public int compare(FamilyMemberDataItem arg0, FamilyMemberDataItem arg1)
                {
                    return arg0.getNumber().compareTo(arg1.getNumber());
                }
            });
            // The default is the first member whose name contains SUBSCRIBER, or index 0 if none
            // does.
            int defaultSelected = 0;
            for (int i = 0; i < listOfFamilyMembers.size(); i++)
            {
                if (listOfFamilyMembers.get(i).getName().contains("SUBSCRIBER"))
                {
                    defaultSelected = i;
                    break;
                }
            }

            setProgressBarVisible(View.INVISIBLE);

            // listOfFamilyMembers is created at declaration, so only the empty case applies; the
            // dialog then finishes the activity.
            if (listOfFamilyMembers == null || listOfFamilyMembers.isEmpty())
            {
                AlertDialog.Builder noCardBuilder = new AlertDialog.Builder(getCurrentActivity());
                noCardBuilder.setTitle("Insurance Cards");
                noCardBuilder.setMessage(R.string.noidcardstoview);
                noCardBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        getCurrentActivity().finish();

                    }
                });
                noCardBuilder.setCancelable(false);
                noCardBuilder.create();
                noCardBuilder.show();
            }

            if (listOfFamilyMembers != null && listOfFamilyMembers.size() > 0)
            {
                memberText.setText(listOfFamilyMembers.get(defaultSelected).getName());
                // The list index becomes the selected member id, matching its use as an index in
                // showAvailableCards.
                mMemberId = defaultSelected + "";
                showAvailableCards(defaultSelected + "");
            }
        }
    };

}
