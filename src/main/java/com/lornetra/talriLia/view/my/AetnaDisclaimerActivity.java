/*
 * The screen is kept out of screenshots, and Cancel and Accept are each tracked under the intent's
 * session id. Accept shows a spinner and asks FamilyMembersController for accounts. The account
 * callback records, in default shared preferences, a per-member acceptance timestamp and the last
 * member key, then opens EstimateCostActivity with the account. Once a fetch has been started,
 * each later onResume asks a controller to cancel requests for this activity.
 */
package com.lornetra.talriLia.view.my;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelbevio.member.AccountInfo;
import com.pelbevio.member.FamilyMember2;
import com.pelbevio.member.FamilyMembersController;
import com.pelbevio.member.FamilyMembersListener;
import com.pelbevio.member.FeaturesParser;
import com.lornetra.talriLia.TalriliaRootActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.view.my.mpe.EstimateCostActivity;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * This activity will display the disclaimer and, upon accept, retrieve the member account
 * and send the user to the cost estimate screen.
 *
 */
public class AetnaDisclaimerActivity extends FragmentActivity implements View.OnClickListener
{
    /**
     * Preference key holding the member key of the last user who reached the estimate screen.
     */
    public static final String LAST_MPE_USER = "LAST_MPE_USER";
    /**
     * Suffix appended to the member key to form that member's acceptance-timestamp preference key.
     */
    public static final String AETNA_MPE_DISCLAIMER_ACCEPTED = "_AETNA_MPE_DISCLAIMER_ACCEPTED";

    static final String TAG = AetnaDisclaimerActivity.class.getSimpleName();

    private String mSessionId;

    private ProgressBar mProgressBar;
    private TextView mDisclaimerTextView;
    private Button mAcceptButton;
    private Button mCancelButton;
    /**
     * Set in getAccount once a fetch has started and not cleared anywhere in this class, so every
     * later onResume issues a cancel.
     */
    private boolean usedMobileSso = false;

    /************************************************************************************/
    // ACTIVITY LIFECYCLE
    /***********************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and blanks the recent-apps thumbnail while the disclaimer
        // is shown.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_aetna_disclaimer);

        // Disclaimer Text
        mDisclaimerTextView = (TextView) findViewById(R.id.textview_disclaimer);
        mCancelButton = (Button) findViewById(R.id.button_cancel);
        mAcceptButton = (Button) findViewById(R.id.button_accept);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // The format placeholder in the mpe_disclaimer resource receives bold markup, which
        // Html.fromHtml then renders as styled text.
        String disclaimerHtml = String.format(getString(R.string.mpe_disclaimer),
                "<strong>estimates</strong>");

        mDisclaimerTextView.setText(Html.fromHtml(disclaimerHtml));

        // Listeners
        mCancelButton.setOnClickListener(this);
        mAcceptButton.setOnClickListener(this);

        // May be null if the caller sent no extra; it is only forwarded to captureData for
        // tracking.
        mSessionId = getIntent().getStringExtra("sessionId");

        findViewById(R.id.button_accept).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(usedMobileSso){
            // Uses a fresh controller bound to the same listener and hands it this activity, so
            // the cancel is tied to the activity rather than to the controller created in
            // getAccount.
            new FamilyMembersController(mFamilyMemberDataListener).cancelRequests(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                TalriliaRootActivity.captureData(mSessionId, this, "mpe_disclaimer", 0,
                        "cancel", null);
                finish();
                break;
            case R.id.button_accept:
                // Track
                TalriliaRootActivity.captureData(mSessionId, this, "mpe_disclaimer", 0,
                        "accept", null);
                // Navigation does not happen here; it waits for onAccountDataRecieved to deliver
                // an account.
                getAccount(true);
                break;
            default:
                Log.w(TAG, "Unimplemented OnClick Event for " + v.getId());
        }
    }

    /**
     * Displays progress indicator and retrieves the member account.
     */
    public void getAccount(boolean isAccepted) {
        setProgressVisibility(View.VISIBLE);

        // The result comes back through mFamilyMemberDataListener.onAccountDataRecieved, which
        // hides the spinner again on both success and null.
        FamilyMembersController controller = new FamilyMembersController(mFamilyMemberDataListener);
        usedMobileSso = true;
        controller.fetchAccounts(this);
    }

    /***************************************************************************/
    // HELPERS
    /***************************************************************************/

    private FamilyMembersListener mFamilyMemberDataListener = new FamilyMembersListener() {
        @Override
        public void onFamilyMemberDataRecieved(ArrayList<FamilyMember2> iFamilyMembers) {
        }

        public void onFamilyMemberFeatureDataRecieved(String iStatus, FeaturesParser iParser) {
        }

        @Override
        public void onAccountDataRecieved(AccountInfo iAccountInfo) {
            // A null account only logs and hides the spinner, leaving the user on the disclaimer
            // to press Accept again.
            if(iAccountInfo != null) {

                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(AetnaDisclaimerActivity.this);
                final String userId = AuthCore.getInstance().getMemberId();

                String prefKey = userId;

                // Without a member id every user shares the key "0", so one acceptance record
                // covers them all.
                if ( prefKey == null ) {
                    prefKey = "0";
                }

                // Only an empty member id fails this check; it skips the preference writes but
                // still opens the estimate screen.
                if (prefKey != null && prefKey.length() > 0) {
                    String acceptedKey = prefKey + AETNA_MPE_DISCLAIMER_ACCEPTED;
                    long expirationTime = prefs.getLong(acceptedKey, 0);
                    long currentTime = new GregorianCalendar().getTimeInMillis();
                    // About 17 days, in milliseconds.
                    long acceptanceWindow = 1471228928L;
                    // A missing key reads as 0, which is never within the window, so the first
                    // acceptance is recorded. A timestamp written 10 days ago is still inside the
                    // roughly 17-day window, so it is not refreshed; the window therefore counts
                    // from the recorded acceptance, not the latest one.
                    boolean alreadyAccepted = expirationTime >= (currentTime - acceptanceWindow);

                    SharedPreferences.Editor editor = prefs.edit();

                    // Expired
                    if (!alreadyAccepted) {

                        editor.putLong(acceptedKey, new GregorianCalendar().getTimeInMillis());
                        editor.apply();
                    }

                    // Written on every successful fetch, whether or not the timestamp was
                    // refreshed.
                    editor.putString(LAST_MPE_USER, prefKey);
                    editor.apply();
                }

                setProgressVisibility(View.GONE);

                // Open Estimate Cost Activity
                Intent i = new Intent(AetnaDisclaimerActivity.this, EstimateCostActivity.class);
                // The account travels as an intent extra, so AccountInfo has to be a type that
                // putExtra accepts, such as Serializable or Parcelable.
                i.putExtra("aetna_member_account", iAccountInfo);
                AetnaDisclaimerActivity.this.startActivity(i);
            }
            else {
                Log.e(TAG, "Member Account was not recieved, try again later.");
                setProgressVisibility(View.GONE);
            }
        }
    };


    /**
     * Expects a View visibility constant; callers pass VISIBLE while fetching and GONE once the
     * callback runs.
     */
    public void setProgressVisibility(int progressVisibility) {
        mProgressBar.setVisibility(progressVisibility);
    }
}
