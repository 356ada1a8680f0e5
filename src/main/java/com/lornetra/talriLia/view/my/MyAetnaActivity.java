/*
 * Marks its window secure and wires four fixed rows, plus a cost-estimate row that appears only
 * when the saved co-brand supports member payment estimates. It registers itself with the shared
 * controller as its activity, account listener and refresh listener. The controller's status
 * decides whether a refresh starts, and its callbacks then drive the status line, which shows a
 * message while refreshing or on failure and hides on completion. Each row opens its screen with
 * the session id and the carrier flag from the launching intent; an unlinked account sends the
 * user to the insurance settings instead.
 */
package com.lornetra.talriLia.view.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.appointment.NavigatorAccountListener;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.service.NarrowNetworkHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The linked insurer account: its ID cards, claims and plan contacts, and the insurance settings (where the
 * account is unlinked). Opening it refreshes the account's documents through MyAetnaController; right after a
 * link (extra AetnaNavigatorLinked) it only checks that the linked documents have arrived.
 */
public class MyAetnaActivity extends TalriliaBaseActivity
        implements View.OnClickListener, NavigatorAccountListener, MyAetnaController.RefreshProcessListener {

    MyAetnaController mController;
    boolean mIsAetnaCarrier;
    private TextView mStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the account's data out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.my_aetna);
        mStatusText = (TextView) findViewById(R.id.my_aetna_status);
        findViewById(R.id.my_aetna_idcards).setOnClickListener(this);
        findViewById(R.id.my_aetna_claims).setOnClickListener(this);
        findViewById(R.id.my_aetna_contacts).setOnClickListener(this);
        findViewById(R.id.my_aetna_insurance).setOnClickListener(this);
        // cost estimates, where the plan's co-brand offers them
        NarrowNetworkCoBrandData coBrandData = NarrowNetworkHelper.getSavedCoBrandData(this);
        // Without co-brand data or that support, the estimate row stays as the layout has it, with
        // no click listener.
        if (coBrandData != null && coBrandData.supportsMemberPaymentEstimator()) {
            findViewById(R.id.my_aetna_estimate_costs).setVisibility(View.VISIBLE);
            findViewById(R.id.my_aetna_estimate_costs).setOnClickListener(this);
        }

        Bundle extras = getIntent().getExtras();
        // False when the extra or the whole extras bundle is missing; it is passed on unchanged to
        // each screen opened from here.
        mIsAetnaCarrier = extras != null && extras.getBoolean(MyInsurance.EXTRA_IS_AETNA_CARRIER);

        mController = MyAetnaController.sharedInstance();
        // Hands this activity to the shared controller for its callbacks and returns where the
        // controller stands, since it may still be working from an earlier instance.
        MyAetnaController.Status status = mController.onActivityCreate(this, this, this);
        // Right after a link only the linked documents are checked; no refresh starts, and the
        // status line stays hidden until a callback sets it.
        if (extras != null && extras.containsKey("AetnaNavigatorLinked")) {
            mController.startVerificationOfFamilyMemberDataProcess();
        } else if (status != MyAetnaController.Status.REFRESHING) {
            setStatus(R.string.my_aetna_refreshing);
            mController.startRefreshProcess();
        }
    }

    /**
     * Used for every status message; only onComplete hides the line again.
     */
    private void setStatus(int textId) {
        mStatusText.setText(textId);
        mStatusText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.my_aetna_idcards:
                captureData("my_aetna", 0L, "id_cards", null);
                intent = new Intent(this, IdCardsAetnaActivity.class);
                break;
            case R.id.my_aetna_claims:
                captureData("my_aetna", 0L, "claims", null);
                intent = new Intent(this, MyClaimsActivity.class);
                break;
            case R.id.my_aetna_contacts:
                captureData("my_aetna", 0L, "contacts", null);
                intent = new Intent(this, ContactAetnaActivity.class);
                break;
            case R.id.my_aetna_estimate_costs:
                captureData("my_aetna", 0L, "estimate_costs", null);
                intent = new Intent(this, AetnaDisclaimerActivity.class);
                break;
            case R.id.my_aetna_insurance:
                captureData("my_aetna", 0L, "insurance", null);
                intent = new Intent(this, MyInsurance.class);
                intent.putExtra("SUPPRESS_GOTO_NAVIGATOR_ON_UPDATE", true);
                break;
            // Any other view returns without starting anything, so intent is never null below.
            default:
                return;
        }
        intent.putExtra("sessionId", mSessionId);
        intent.putExtra(MyInsurance.EXTRA_IS_AETNA_CARRIER, mIsAetnaCarrier);
        startActivity(intent);
    }

    // MyAetnaController.RefreshProcessListener

    public boolean onMultipleOptionsAvailable(ArrayList<String> options) {
        // false tells the controller that no choice dialog was shown because the screen is
        // closing.
        if (isFinishing()) {
            return false;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.my_aetna_choose_view)
                .setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The index goes back to the controller: tapping the second option sends
                        // 1.
                        mController.setMultipleOptionSelection(which);
                    }
                }).show();
        return true;
    }

    public void onFailure() {
        setStatus(R.string.my_aetna_refresh_failed);
    }

    public void onComplete() {
        // Hides the line whatever it showed, including a refreshing or a failure message.
        mStatusText.setVisibility(View.GONE);
    }

    public void onInsuranceItemLoaded(InsuranceDataItem insuranceDataItem) {
    }

    /** The account was unlinked meanwhile: back to the insurance settings. */
    public void onNotLinked() {
        // Opens the insurance settings with the session id, then finishes so back does not return
        // to this screen.
        Intent intent = new Intent(this, MyInsurance.class);
        intent.putExtra("sessionId", mSessionId);
        startActivity(intent);
        finish();
    }

    // NavigatorAccountListener (the controller reports the insurer server's answers)

    public void onNavigatorAccountLogin(int responseCode, String responseMessage, JSONObject response) {
    }

    public void onNavigatorStillWorking(int responseCode, String responseMessage, JSONObject response) {
    }

    public void onNavigatorAccountAPVNeeded(JSONObject response) {
        // The APV case shows only the try-again message; the response itself is not read.
        setStatus(R.string.aetna_linking_try_again);
    }

    public void onNavigatorAccountException(String exceptionMessage) {
        // The exception message is not shown; the general failure text is used instead.
        setStatus(R.string.my_aetna_refresh_failed);
    }

    public void onDeleteNavigatorLinkedAccountSuccess() {
    }

    public void onNavigatorDataReturned(int responseCode, String responseMessage, JSONObject response) {
    }
}
