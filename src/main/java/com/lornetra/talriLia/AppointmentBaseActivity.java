/*
 * Base activity for the appointment screens. In onCreate it connects the AppointmentSettingHelper
 * to this activity, then receives its callbacks, many of which are empty hooks for subclasses. On
 * login it saves the account, hands the session headers and cookies to the helper, identifies the
 * user to Appboy and starts a document sync. Logout and auto-logout reset session state. Errors
 * from the helper are sorted by type into a login prompt, a network dialog that finishes the
 * activity, or a generic error dialog. Subclasses supply getLoginSource.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.appboy.Appboy;
import com.lornetra.talriLia.appointment.Appointment;
import com.lornetra.talriLia.appointment.AppointmentBook;
import com.lornetra.talriLia.appointment.AppointmentSchedule;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.FamilyMember;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.PatientFamily;
import com.lornetra.talriLia.appointment.exception.TalriliaNetworkException;
import com.lornetra.talriLia.appointment.exception.LoginException;
import com.lornetra.talriLia.appointment.exception.UnAuthorizedException;
import com.lornetra.talriLia.common.util.FileCache;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.common.util.MiscUtil;
import com.lornetra.talriLia.model.InsuranceCarrierPlan;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.talrilia.auth.AuthCore;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;

public abstract class AppointmentBaseActivity extends TalriliaBaseActivity
        implements AppointmentSettingHelper.AppointmentListener {
    /**
     * Used as the tag passed to the error dialogs.
     */
    private static final String TAG = AppointmentBaseActivity.class.getSimpleName();
    /**
     * The signed-in account, set by onAccountLogin and onAutoAccountLogout; the failure and
     * forgot-password analytics check it for null before reading its id.
     */
    protected TalriliaUser mAccount;
    /**
     * Null until onCreate assigns it, so every method that uses the helper must run after
     * onCreate.
     */
    public AppointmentSettingHelper mAppointmentHelper;
    /**
     * Its family member is replaced with a fresh FamilyMember on logout.
     */
    protected Appointment mAppointment = new Appointment();
    /**
     * The platform SDK level, compared against 8 both for showing the loading dialog and in
     * eclairCheck.
     */
    protected int mCurrentApiVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Picks the date to request insurance updates from and asks the helper for the facility's
     * carriers, passing this activity as the listener. If the stored value is -1, it uses the
     * package build date, or the fixed fallback date when that reads as 0. A stored value is
     * raised to the fallback date when it is earlier.
     */
    protected void loadInsuranceUpdates(long facilityId) {
        Date lastUpdateDate;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 is returned when the key has never been stored; this class only reads the key.
        long lastUpdate = sharedPrefs.getLong("appointment_last_insurance_update", -1);
        if (lastUpdate == -1) {
            long packageBuildDate = TalriliaHelper.getPackageBuildDate(this);
            // A build date of 0 is treated as unreadable.
            if (packageBuildDate == 0) {
                lastUpdateDate = new Date(112, 2, 1); //In case the build date can't be read, fall back to a fixed date
            } else {
                lastUpdateDate = new Date(packageBuildDate);
            }
        } else {
            lastUpdateDate = new Date(lastUpdate);
            // Never request updates from before the fixed fallback date
            Date firstAllowed = new Date(112, 2, 1);
            // A stored value of 0, for example, is not -1, so it reaches this branch and is
            // replaced by the fallback date.
            if (lastUpdateDate.getTime() < firstAllowed.getTime()) {
                lastUpdateDate = firstAllowed;
            }

        }
        // The loading dialog is shown only on level 8 and up; onAppointmentEventException hides
        // it, but the base onInsuranceCarriersAndPlansLoaded does not.
        if (mCurrentApiVersion >= 8) {
            showLoadingDialog();
        }
        mAppointmentHelper.getInsuranceCarriers(sDbHelper, facilityId, this, lastUpdateDate);
    }

    /**
     * This and the other empty callbacks are no-ops here; subclasses override the ones they use.
     */
    @Override
    public void onAppointmentBookLoaded(AppointmentBook appointmentBook) {
    }

    @Override
    public void onAppointmentLoaded(Appointment appointment) {
    }

    @Override
    public void onAppointmentScheduleLoaded(AppointmentSchedule appointmentSchedule) {
    }

    @Override
    public void onFamilyMemberCreated(FamilyMember familyMember) {

    }

    @Override
    public void onFamilyMembersLoaded(PatientFamily patientFamily) {
    }

    /**
     * Order matters: analytics, hide dialogs, save the previously held or new account with false,
     * replace mAccount, install headers and cookies, then save the now-current account with true.
     * When the held account has a different email, the old one is saved before being replaced.
     * When none was held, the new account gets both saves.
     */
    @Override
    public void onAccountLogin(TalriliaUser account, Map<String, String> headerMap,
                               org.apache.http.client.CookieStore cookieStore) {
        String eventType = "login";
        String data = "status=success";
		captureData("account", account.mId, eventType, data);
        hideLoadingDialog();

		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
        if (mAccount != null) {
            // Same email means no extra save of the old account.
            if (!account.mEmail.equals(mAccount.mEmail)) {
                try {
                    mAppointmentHelper.saveAccount(mAccount, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (account != null) {
                try {
                    mAppointmentHelper.saveAccount(account, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        // The assignment must come before the save below so that the new account is the one saved
        // with true.
        mAccount = account;
        // onAppointmentEventException and onAutoAccountLogout clear these again.
        mAppointmentHelper.setHeadersAndCookies(headerMap, cookieStore);
        try {
            mAppointmentHelper.saveAccount(mAccount, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("MARK", "appboy login stuff (appointment): " + account.mId + ", " + account.mEmail);
        // The Appboy user id is mId as a string; changeUser runs first so the email is set on the
        // new current user.
        Appboy.getInstance(AppointmentBaseActivity.this).changeUser("" + mAccount.mId);
        Appboy.getInstance(AppointmentBaseActivity.this).getCurrentUser().setEmail(mAccount.mEmail);

        // Start syncing the logged in user's documents
        Intent intent = new Intent(this, MyTalriliaDocumentService.class);
        // The service receives ACTION_SYNC plus a command extra.
        intent.setAction(Intent.ACTION_SYNC);
        // The meaning of command 1 is set by MyTalriliaDocumentService.
        intent.putExtra("command", 1);
        startService(intent);

        // No member id stored yet: save the installation id
        if (AuthCore.getInstance().getMemberId() == null) {
            saveInstallationId();
        }
    }

    @Override
    protected void onLogoutClick() {
        mAppointmentHelper.logoutAccount(mAccount, this);
    }

    /**
     * Records the logout with the subclass's source; for example, a source of search gives
     * "source=search". mAccount itself is left as it was.
     */
    public void onAccountLogout(TalriliaUser account) {
        final String fmt = "source=%s";
        String data = String.format(fmt, getLoginSource());
        captureData("account", account.mId, "logout", data);
        mAppointment.mFamilyMember = new FamilyMember();
    }

    public void onAppointmentEventException(Exception ex) {
        hideLoadingDialog();
        ex.printStackTrace();
        // Checked first, so an unauthorized cause wins over the network tests. Clearing the stored
        // session before prompting makes the next login start without it.
        if (MiscUtil.isCause(UnAuthorizedException.class, ex)) {
            // When unauthorized, clear the saved headers and cookies and re-prompt login.
            mAppointmentHelper.clearHeadersAndCookies();
            showLoginPrompt();
        } else if (ex instanceof TalriliaNetworkException || ex instanceof SocketException || ex instanceof HttpException ||
                ex instanceof UnknownHostException) { // Network errors show an error and exit the activity.
            showErrorDialogAndFinish(TAG, R.string.error_network);
        } else {
            // A login failure still ends in the generic error dialog after it is recorded.
            if (ex instanceof LoginException) {
                // The failure is only recorded against an account when one has been assigned.
                if (mAccount != null) {
                    captureData("account", mAccount.mId, "login",
                            "status=fail");
                }
            }

            showErrorDialog(TAG, ex);
        }
    }

    /**
     * Hides the loading dialog, logs the screen, and confirms the reset request to the user.
     */
    public void onPasswordResetRequestCompleted() {
        hideLoadingDialog();
        AnalyticsService.showForgotPasswordScreen(mContext);
        // This also reads mAccount.mId, so it is only recorded when an account is held when the
        // reset completes.
        if (mAccount != null) {
            captureData("account", mAccount.mId, "forgot_password", "");
        }
        showSimpleMessageDialog(R.string.success, R.string.reset_password_request_received);
    }

    public void onAppointmentConfirmSuccess(Appointment appointment) {
    }

    public void onAppointmentRequestSuccess(Appointment appointment) {
    }

    public void onAppointmentUpdateSuccess(Appointment appointment, int operation) {
    }

    /**
     * Keeps the account it is given and drops the session headers and cookies, with no analytics
     * event.
     */
    @Override
    public void onAutoAccountLogout(TalriliaUser account) {
        mAccount = account;
        mAppointmentHelper.clearHeadersAndCookies();
    }

    /**
     * Its value goes only into the logout analytics data.
     */
    protected abstract String getLoginSource();

    /**
     * Each new activity points the helper at itself and gives it a new FileCache.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppointmentHelper = AppointmentSettingHelper.getInstance();
        mAppointmentHelper.setContext(this);
        mAppointmentHelper.setCacheManager(new FileCache(this, 1048576, 0));
    }

    /**
     * Below level 8 it shows the non-cancelable dialog whose OK button finishes the activity;
     * otherwise it does nothing.
     */
    protected void eclairCheck(Context context) {
        if (mCurrentApiVersion < 8) {
            showDialog(DIALOG_NOAPPOINTMENT_ID);

        }
    }

    /**
     * Id passed to showDialog and matched in onCreateDialog; other ids are handled by the parent
     * activity.
     */
    private static final int DIALOG_NOAPPOINTMENT_ID = 0;

    public void onDismiss(DialogInterface dialog) {
        // do nothing here
    }

    /**
     * Hook for the insurance carrier results requested in loadInsuranceUpdates.
     */
    public void onInsuranceCarriersAndPlansLoaded(
            List<InsuranceCarrierPlan> insuranceCarrierPlanList) {
    }

    /**
     * Uses the legacy managed-dialog API paired with showDialog; other ids go to the root
     * activity's dialogs.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog alert = null;
        switch (id) {
            case DIALOG_NOAPPOINTMENT_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the only way out is OK, which finishes the activity.
                builder.setMessage(R.string.dialog_no_appointment_text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok_lbl, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppointmentBaseActivity.this.finish();
                            }
                        });
                alert = builder.create();
                break;

            default:
                return super.onCreateDialog(id);
        }
        return alert;
    }


}
