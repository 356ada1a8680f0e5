/*
 * Extends the root screen with the sign-in flow, the appointment callbacks and the medications
 * launch that most screens share. Sign-in runs through an AuthDialog, whose listener turns a
 * successful login or registration into onAccountLogin. That call stores the account and the
 * request headers in the shared AppointmentSettingHelper and starts a document sync.
 * processOnCreate binds the helper singleton to the current activity, so it must run before any
 * account call. Most appointment callbacks are empty here, so subclasses override only the ones
 * they need.
 */
package com.lornetra.talriLia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;

import com.lornetra.talriLia.appointment.Appointment;
import com.lornetra.talriLia.appointment.AppointmentBook;
import com.lornetra.talriLia.appointment.AppointmentSchedule;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.FamilyMember;
import com.lornetra.talriLia.appointment.PatientFamily;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.ProgressListener;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyDeviceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.services.remote.MedicationsUpdateService;
import com.lornetra.talriLia.view.decisionsupport.DecisionSupportActivity;
import com.lornetra.talriLia.view.med.MedicationsView;
import com.lornetra.talriLia.view.provider.FacilityCategories;
import com.lornetra.talriLia.view.provider.ProvidersList;
import com.talrilia.auth.AuthCore;
import com.talrilia.auth.AuthDialog;
import com.talrilia.network.NetworkSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

/**
 * Base of the app's screens: the root activity's location, database, analytics and dialog
 * handling, plus the account login prompt and callbacks, the medications update before the
 * medications screen, and the provider screens per category.
 */
public class TalriliaBaseActivity extends TalriliaRootActivity
        implements AppointmentSettingHelper.AppointmentListener, ProgressListener {

    /**
     * Default target of getProviderViewClass for every category without its own screen.
     */
    protected static final Class<? extends Activity> PROVIDERS_LIST_CLASS = ProvidersList.class;

    /**
     * Request code that onActivityResult matches to send speech results to the location selector.
     */
    protected static final int VOICE_RECOGNITION_REQUEST_CODE = 1747;

    /**
     * Set to the current activity in processOnCreate; null before that.
     */
    public Context mContext;
    protected AuthDialog mLoginDialog;
    protected AppointmentSettingHelper mAppointmentHelper;
    /**
     * Account from the last onAccountLogin; cleared on logout, and null when the login returned no
     * user.
     */
    protected TalriliaUser mAccount;

    /**
     * Extras kept from launchOrUpdateMedications until startMedicationsView runs, which may be
     * after the update task finishes.
     */
    private Bundle mMedicationsExtras;

    /**
     * Shared by every dialog this screen creates. Password reset results are ignored, and a cancel
     * goes to the overridable onLoginDialogCanceled.
     */
    private AuthDialog.AuthDialogListener mLoginDialogListener = new AuthDialog.AuthDialogListener() {

        public void onLoginAttempt(boolean successful) {
            if (successful) {
                onAuthenticated();
            }
        }

        public void onRegisterAttempt(boolean successful) {
            if (successful) {
                onAuthenticated();
            }
        }

        public void onPasswordResetAttempt(boolean successful) {
        }

        public void onCancel() {
            onLoginDialogCanceled();
        }
    };

    /** Hands the session the auth library now holds to the account callbacks. */
    private void onAuthenticated() {
        // A failure while reading the session or token is only printed. The login still proceeds,
        // with a null user or without the token header.
        Map<String, String> headers = new HashMap<String, String>();
        TalriliaUser user = null;
        try {
            user = TalriliaUser.fromTalriliaUserSession(AuthCore.getInstance().getSession());
            // The token reaches the appointment helper through onAccountLogin and
            // setHeadersAndCookies.
            headers.put("X-CSRF-Token", AuthCore.getInstance().getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This four-argument overload ignores the null locale and calls the three-argument one.
        onAccountLogin(user, headers, NetworkSession.getInstance().getCookieStore(), null);
    }

    @Override
    protected void processOnCreate() {
        super.processOnCreate();
        mContext = getCurrentActivity();
        // The helper is a singleton, so each new screen rebinds it to itself here.
        mAppointmentHelper = AppointmentSettingHelper.getInstance();
        mAppointmentHelper.setContext(getCurrentActivity());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Speech results are used only while the location selector is open; the first match is the
        // recognizer's top candidate.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK && mLocationSelectorDialog != null) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && !matches.isEmpty()) {
                mLocationSelectorDialog.setLocationText(matches.get(0));
            }
        }
    }

    @Override
    protected int getLoadingDialogThemeId() {
        return 0;
    }

    @Override
    protected Class<? extends Activity> getProviderViewClass(int providerCategory) {
        // Categories 3, 4 and 105 share the decision support screen and 2 has its own facility
        // list. Any other value, including an unknown one, opens PROVIDERS_LIST_CLASS.
        switch (providerCategory) {
            case 2:
                return FacilityCategories.class;
            case 3:
            case 4:
            case 105:
                return DecisionSupportActivity.class;
            default:
                return PROVIDERS_LIST_CLASS;
        }
    }

    @Override
    protected void onInsuranceUpdated() {
    }

    // ACCOUNT

    protected void showLoginPrompt() {
        // The dialog is built once and then reused, keeping whatever type it was last created
        // with. If showLoginDialog replaced it, that type is shown again here.
        if (mLoginDialog == null) {
            mLoginDialog = new AuthDialog(getCurrentActivity(), mLoginDialogListener,
                    AuthDialog.AuthDialogType.LOGIN_DEFAULT, R.layout.auth_dialog_default,
                    R.layout.auth_login, R.layout.auth_register,
                    R.layout.auth_reset_password, android.R.style.Theme_Black);
        }
        mLoginDialog.show();
    }

    protected void showLoginDialog(AuthDialog.AuthDialogType type) {
        // Always builds a fresh dialog of the requested type, replacing the one showLoginPrompt
        // would reuse.
        mLoginDialog = new AuthDialog(getCurrentActivity(), mLoginDialogListener, type, R.layout.auth_dialog_default,
                R.layout.auth_login, R.layout.auth_register, R.layout.auth_reset_password, android.R.style.Theme_Black);
        mLoginDialog.show();
    }

    protected void onLoginDialogCanceled() {
    }

    protected void onLogoutClick() {
        // This screen is passed in as the listener for the logout result.
        mAppointmentHelper.logoutAccount(mAppointmentHelper.getCurrentAccount(), this);
    }

    public boolean isSignedIn() {
        return mAppointmentHelper.isActiveLoginSession();
    }

    public boolean isAetnaCarrier(InsuranceDataItem insuranceDataItem) {
        // A null item counts as not matching the carrier constant.
        return insuranceDataItem != null && insuranceDataItem.getCarrierId() == NonDbConstants.AETNA_CARRIER_ID;
    }

    /** Stores this installation's id as a device document of the signed-in member (or member 0). */
    public void saveInstallationId() {
        String installationId = TalriliaHelper.getInstallationId(getCurrentActivity());
        MyDeviceDataItem deviceDataItem = new MyDeviceDataItem();
        deviceDataItem.setDeviceId(installationId);

        String userId = AuthCore.getInstance().getMemberId();
        if (userId == null) {
            userId = "0";
        }
        // The installation id serves both as the device id inside the document and as its key.
        new DocumentDatabase(getCurrentActivity()).insertDataItem(deviceDataItem, installationId, userId,
                new DocumentDatabase.DatabaseChangeListener() {
                    // Database errors and completion are both ignored.
                    public void problem() {
                    }

                    public void onChangeCompleted() {
                    }
                });
    }

    public void onAccountLogin(TalriliaUser account, Map<String, String> headers, CookieStore cookieStore) {
        // The loading dialog and any visible login dialog are closed first, whichever path signed
        // the user in.
        hideLoadingDialog();
        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        }

        mAccount = account;
        // Headers and cookies are handed over even when account is null.
        mAppointmentHelper.setHeadersAndCookies(headers, cookieStore);
        if (account != null) {
            // The save runs only when there is a user; a failing save is printed and does not stop
            // the sync below.
            captureData("account", account.mId, "login", "status=success");
            try {
                mAppointmentHelper.saveAccount(account, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Start syncing the logged in user's documents
        Intent intent = new Intent(getCurrentActivity(), MyTalriliaDocumentService.class);
        intent.setAction(Intent.ACTION_SYNC);
        intent.putExtra("command", 1);
        // The sync starts even when no account came back.
        startService(intent);
    }

    public void onAccountLogin(TalriliaUser account, Map<String, String> headers, CookieStore cookieStore, String serverLocale) {
        // The server locale is not used here.
        onAccountLogin(account, headers, cookieStore);
    }

    public void onAccountCreated(TalriliaUser account, Map<String, String> headers, CookieStore cookieStore) {
        // A newly created account is handled exactly like a login.
        onAccountLogin(account, headers, cookieStore);
    }

    public void onAccountLogout(TalriliaUser account) {
        hideLoadingDialog();
        mAccount = null;
    }

    public void onPasswordResetRequestCompleted() {
        hideLoadingDialog();
    }

    public void onAppointmentEventException(Exception e) {
        hideLoadingDialog();
        // The error dialog is tagged with the root activity's TAG.
        showErrorDialog(TAG, e);
    }

    public void onAppointmentBookLoaded(AppointmentBook book) {
    }

    public void onAppointmentConfirmSuccess(Appointment appointment) {
    }

    public void onAppointmentLoaded(Appointment appointment) {
    }

    public void onAppointmentRequestSuccess(Appointment appointment) {
    }

    public void onAppointmentScheduleLoaded(AppointmentSchedule schedule) {
    }

    public void onAppointmentUpdateSuccess(Appointment appointment, int updateType) {
    }

    public void onFamilyMemberCreated(FamilyMember member) {
    }

    public void onFamilyMembersLoaded(PatientFamily family) {
    }

    public void onInsuranceCarriersAndPlansLoaded(List<InsuranceCarrierPlan> carriers) {
    }

    // MEDICATIONS

    /**
     * Opens the medications screen with the given extras, first applying downloaded medication
     * updates that are waiting to be processed.
     */
    protected void launchOrUpdateMedications(Bundle extras) {
        mMedicationsExtras = extras;
        // A positive counter means downloaded updates are still waiting to be applied; 0 or a
        // missing key opens the screen at once.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("medications_update_processing_needed", 0) > 0) {
            showLoadingDialog(R.string.updating_medications, false);
            // This screen is the progress listener, so onProgressComplete or onProgressCancel
            // opens the medications screen afterwards.
            new MedicationsUpdateService(getCurrentActivity(), this).execute();
        } else {
            startMedicationsView();
        }
    }

    private void startMedicationsView() {
        Intent intent = new Intent(getCurrentActivity(), MedicationsView.class);
        if (mMedicationsExtras != null) {
            intent.putExtras(mMedicationsExtras);
        }
        // The session id is added after the extras, so it overrides any sessionId they carry.
        intent.putExtra("sessionId", mSessionId);
        startActivity(intent);
    }

    public void onProgressCancel() {
        // A cancelled update still opens the medications screen, just as a completed one does.
        hideLoadingDialog();
        startMedicationsView();
    }

    public void onProgressComplete() {
        hideLoadingDialog();
        startMedicationsView();
    }

    /**
     * Download counts are not shown.
     */
    public void onPublishProgress(long downloadedCount, long totalToDownload) {
    }
}
