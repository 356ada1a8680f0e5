/*
 * Runs a single shared background refresh that links a saved insurance account to a remote
 * navigator service and then waits for local documents to sync. A refresh reads the saved
 * insurance item (for its account link id) and the saved credentials from DocumentDatabase, then
 * logs in through AppointmentSettingHelper. The server then either asks the UI to pick a plan
 * sponsor or is polled on a delayed Handler until data comes back. Returned data starts
 * MyTalriliaDocumentService, and its completion broadcast triggers repeated checks for family
 * member documents. A pending task counter shared by all these callbacks sets the Status and fires
 * onComplete at zero, and every server callback is also passed on to the activity's
 * NavigatorAccountListener.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.appointment.NavigatorAccountHelper;
import com.lornetra.talriLia.appointment.NavigatorAccountHelper.LinkingListener;
import com.lornetra.talriLia.appointment.NavigatorAccountListener;
import com.lornetra.talriLia.common.util.PostMappable;
import com.lornetra.talriLia.my.CredentialsDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.FamilyMemberDataItem;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.talrilia.auth.AuthCore;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyAetnaController {

    static final String TAG = MyAetnaController.class
            .getSimpleName();
    /**
     * Created lazily by sharedInstance, so refresh state survives activity recreation and a new
     * activity reattaches through onActivityCreate.
     */
    private static MyAetnaController sAetnaController;
    /**
     * Always the application context, so receiver registration and service starts do not hold on
     * to an activity.
     */
    Context mContext;

    NavigatorAccountListener mNavigatorAccountListener;

    /**
     * NEVER_STARTED holds until the first refresh or task count change. After that the status only
     * moves between REFRESHING and NOT_RUNNING.
     */
    public enum Status {
        NEVER_STARTED,
        REFRESHING,
        NOT_RUNNING
    }

    public interface RefreshProcessListener {

        /**
         * Return false when the UI will not show the choice. The controller then resets to
         * NOT_RUNNING instead of waiting for setMultipleOptionSelection.
         */
        boolean onMultipleOptionsAvailable(ArrayList<String> options);

        void onFailure();

        void onComplete();

        void onInsuranceItemLoaded(InsuranceDataItem insuranceDataItem);


        void onNotLinked();
    }

    /**
     * -1 means no sponsor chosen. verifyNavigatorAccount then keeps the previous mPlanSponsor,
     * which starts empty.
     */
    private int mPlanSponsorIndex;
    private String mPlanSponsor;
    private Status mCurrentStatus = Status.NEVER_STARTED;


    String mUsername;
    String mPassword;
    /**
     * Holds the selectors parallel to the names handed to onMultipleOptionsAvailable, so index i
     * in the UI list picks selector i here.
     */
    ArrayList<String> mPlanSponsors;

    /**
     * Set only from the first saved insurance item. It is needed for the login URL, the data URL,
     * the service UUID and the broadcast match.
     */
    String mAccountLinkUUIDString;
    /**
     * Counts family member checks in the current verification loop and is reset when members are
     * found or the cap is hit.
     */
    int mNumberOfTimesVerifyAttempted;
    /**
     * Cap on family member checks before the refresh hard fails.
     */
    private static final int MAX_VERIFICATION_RETRIES = 20;

    RefreshProcessListener mRefreshListener;
    boolean mVerificationModeOnly;
    /**
     * Incremented when a login or document sync starts and decremented when data returns or family
     * members are read. Reaching zero ends the run through updateCurrentStatus.
     */
    private int mPendingTaskCount;


    /**
     * Schedules checkServerProgress on the creating thread's Looper after a delay, and again on
     * each retry. When retries run out it posts onFinished to a separate response handler.
     */
    static class CheckServerProgressTimeBomb extends Handler {
        private Handler mResponseHandler;

        public void setListener(LinkingListener listener) {
            mListener = listener;
        }

        LinkingListener mListener;

        private int mTimeToWait;
        MyAetnaController mController;
        /**
         * Incremented after each posted poll runs, so it counts polls issued.
         */
        int mTimesTried;


        public CheckServerProgressTimeBomb(final Handler responseHandler, final int timeToWait,
                                           final MyAetnaController controller) {
            this.mTimeToWait = timeToWait;
            mTimesTried = 0;
            mResponseHandler = responseHandler;
            mController = controller;

            Runnable tickProcess = new Runnable() {
                @Override
                public void run() {
                    mController.checkServerProgress();
                    mTimesTried++;
                }
            };

            // The first poll is scheduled from the constructor, so creating the object starts
            // polling with no further call.
            postDelayed(tickProcess, mTimeToWait);

        }

        /**
         * mTimesTried goes to 1 after the first poll. Still-working responses seen at 1, 2 and 3
         * each post another poll, and one seen at 4 returns false. That is four polls in all
         * before the caller gives up.
         */
        public boolean handlRetry() {
            Log.d(TAG, "CheckServerProgress....handling retry");

            boolean retVal = true;
            if (mTimesTried <= 3) {

                Runnable tickProcess = new Runnable() {
                    @Override
                    public void run() {
                        mController.checkServerProgress();
                        mTimesTried++;
                    }
                };
                postDelayed(tickProcess, mTimeToWait);
            } else {
                retVal = false;
            }
            return retVal;
        }

        /**
         * mListener must be set before this runs, or the posted task has no listener to call.
         */
        public void handleFinished() {
            Log.d(TAG, "CheckServerProgress....handling finish");
            Runnable finishNotificationTask = new Runnable() {

                @Override
                public void run() {
                    mListener.onFinished();
                }
            };
            mResponseHandler.post(finishNotificationTask);
        }
    }


    /**
     * Private so that sharedInstance is the only way to get an instance.
     */
    private MyAetnaController() {
        mPlanSponsorIndex = -1;
        mPlanSponsor = "";
    }


    /**
     * Not synchronized, so the first call should come from the main thread, as activity callbacks
     * do.
     */
    public static MyAetnaController sharedInstance() {
        if (sAetnaController == null) {
            sAetnaController = new MyAetnaController();

        }
        return sAetnaController;
    }

    /**
     * Replaces the listeners on every call. Callbacks from a refresh already in flight then reach
     * the newest activity. The returned status lets a recreated screen know whether a refresh is
     * still running.
     */
    public Status onActivityCreate(Context context, NavigatorAccountListener accountListener,
                                   RefreshProcessListener refreshProcessListener) {

        Log.d(TAG, "onActivityCreate activity instance=" + context + " self instance=" + this);
        mContext = context.getApplicationContext();

        mNavigatorAccountListener = accountListener;
        mRefreshListener = refreshProcessListener;

        return mCurrentStatus;
    }


    /**
     * The insurance read and the credentials read both run asynchronously. verifyNavigatorAccount,
     * started from the credentials read, needs mAccountLinkUUIDString already set by this run or
     * an earlier one, or it hard fails.
     */
    public void startRefreshProcess() {
        Log.d(TAG, "starting refresh process...");
        mVerificationModeOnly = false;
        // A leftover count means an earlier run stopped midway, for example at the plan sponsor
        // choice. Counters are cleared and the receiver is dropped before starting again.
        if (mPendingTaskCount > 0) {
            Log.d(TAG,
                    "Refresh was started when mid run...resetting state...assuming it was due to option not being selected.");
            resetStatusOnFailure();
        }
        mCurrentStatus = Status.REFRESHING;

        getAccountLinkId();
        getCredentials();

    }

    public Status getCurrentStatus() {
        return mCurrentStatus;
    }

    /**
     * The index refers to the list given to onMultipleOptionsAvailable. The login is sent again
     * with the matching selector.
     */
    public void setMultipleOptionSelection(int index) {
        Log.d(TAG, "multiple option has been selected, index=" + index);
        mPlanSponsorIndex = index;
        verifyNavigatorAccount();
    }


    /**
     * The task taken here is released by the family member read, which runs only if an insurance
     * item exists. The flag is read when the insurance read completes.
     */
    public void startVerificationOfFamilyMemberDataProcess() {
        incrementTaskCount();
        getAccountLinkId();
        mVerificationModeOnly = true;

    }

    /**
     * Only the first insurance item is used. With no items nothing further happens here, and no
     * callback or count change follows.
     */
    private void getAccountLinkId() {
        Log.d(TAG, "getAccountLinkId.");
        DocumentDatabase db = new DocumentDatabase(mContext);
        String profileId = getProfileIdFromPreferences();
        db.getSavedDataItemsAsync(
                profileId,
                MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE,

                new MyTalriliaDataItem.MyTalriliaDataItemListener() {

                    @Override
                    public void onDocumentsRead(List<MyTalriliaDataItem> items) {
                        Log.d(TAG, "onDocumentsRead....");
                        if (items.size() > 0) {
                            InsuranceDataItem item = (InsuranceDataItem) items.get(0);

                            mAccountLinkUUIDString = item.getAccountLinkId();
                            Log.d(TAG, "account Id loaded. AccountId=" + mAccountLinkUUIDString);
                            mRefreshListener.onInsuranceItemLoaded(item);

                            // Only in verification mode does the insurance read go straight on to
                            // the family member check. Otherwise the refresh waits for the
                            // credentials read to start the login.
                            if (mVerificationModeOnly) {
                                verifyFamilyMemberDataPresent();
                            }
                        }
                    }

                    @Override
                    public void onNoKey1() {

                    }

                });
    }

    private void getCredentials() {
        Log.d(TAG, "loading credentials...");
        DocumentDatabase db = new DocumentDatabase(mContext);
        String profileId = getProfileIdFromPreferences();
        Log.d(TAG, "getting creds for profile id=" + profileId);

        db.getSavedDataItemsAsync(profileId,
                MyTalriliaDocument.DOCUMENT_TYPE.CREDENTIALS, mCredentialsDocumentListener);
    }


    /**
     * Builds the login request from the stored credentials, the member id, the account link id,
     * the app version name and the chosen plan sponsor selector. The task count rises before the
     * login is sent, and that task is released in onNavigatorDataReturned.
     */
    final void verifyNavigatorAccount() {
        Log.d(TAG, "verifying navigator account...");

        AuthCore authcore = AuthCore.getInstance();

        String myTalriliaUUIDString = authcore.getMemberId();

        if (TextUtils.isEmpty(mAccountLinkUUIDString)) {
            hardFailAndNotify();
        } else {

            mNavigatorAccountHelper = new NavigatorAccountHelper(mUsername, mPassword,
                    myTalriliaUUIDString);

            String navigatorUrl = mNavigatorAccountHelper.getNavigatorLoginURL(
                    mContext,
                    mAccountLinkUUIDString);

            Log.d(TAG, "navigatorUrl=" + navigatorUrl);

            // A selection from the multiple options step replaces the sponsor. Otherwise the last
            // value is sent again, starting empty.
            if (mPlanSponsorIndex >= 0) {
                mPlanSponsor = mPlanSponsors.get(mPlanSponsorIndex);
            }

            String versionSnippet = "";
            PackageInfo pinfo;
            // If the package lookup fails, the version stays empty and the login still goes ahead.
            try {
                pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                versionSnippet = "" + pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "unable to get version snippet from package manager", e);
            }

            PostMappable mappable = mNavigatorAccountHelper.getMappable(mContext, versionSnippet,
                    mPlanSponsor);
            incrementTaskCount();
            AppointmentSettingHelper.getInstance().attemptNavigatorLogin(navigatorUrl, mappable,
                    accountListener);


        }

    }


    /**
     * Used by getCredentials. Only the first credentials item is used, and the break stops a
     * second login from starting.
     */
    private MyTalriliaDataItem.MyTalriliaDataItemListener mCredentialsDocumentListener = new MyTalriliaDataItem.MyTalriliaDataItemListener() {

        @Override
        public void onDocumentsRead(List<MyTalriliaDataItem> items) {
            Log.d(TAG, "loaded credentials...documents found=" + items.size());
            for (MyTalriliaDataItem item : items) {

                mUsername = ((CredentialsDataItem) item).getUsername();
                mPassword = ((CredentialsDataItem) item).getPassword();

                verifyNavigatorAccount();
                break;

            }
            // No saved credentials means no login can be tried, so the refresh is failed and
            // reset.
            if (items.size() == 0) {
                Log.d(
                        TAG,
                        "credentials were unable to load for some reason...canceling refresh and hard failing. ");
                hardFailAndNotify();
            }

        }

        @Override
        public void onNoKey1() {
            // Reports failure to the UI listener only and leaves the task count and status as they
            // are.
            mRefreshListener.onFailure();
        }
    };


    /**
     * Returns the signed-in member id, or "0" when there is none.
     */
    private String getProfileIdFromPreferences() {
        String memberId = AuthCore.getInstance().getMemberId();
        return memberId != null ? memberId : "0";
    }


    private NavigatorAccountHelper mNavigatorAccountHelper;



    /**
     * Called from the time bomb's posted task. It fetches data for the stored account link and
     * routes the result back through accountListener.
     */
    final void checkServerProgress() {

        String navigatorUrl = mNavigatorAccountHelper.getNavigatorDataUrl(
                mContext,
                false, mAccountLinkUUIDString);
        AppointmentSettingHelper.getInstance().getNavigatorData(navigatorUrl,
                accountListener);

    }

    /**
     * Handles every server response for the login and polling steps. Each callback passes the
     * result on to mNavigatorAccountListener, before or after its own handling.
     */
    private NavigatorAccountListener accountListener = new NavigatorAccountListener() {
        public void onNavigatorAccountLogin(int statusCode, String statusLine,
                                            JSONObject jsonObject) {

            Log.d(TAG, "onNavigatorAccountLogin...statusCode=" + statusCode);
            mNavigatorAccountListener.onNavigatorAccountLogin(statusCode,
                    statusLine, jsonObject);
            // Status 300 carries a plan_sponsors array. Entries whose selector is "0" are skipped,
            // so names and selectors stay aligned as parallel lists.
            if (statusCode == 300) {
                mPlanSponsors = new ArrayList<String>();
                ArrayList<String> planChoices = new ArrayList<String>();
                try {
                    JSONArray planSponsors = jsonObject
                            .getJSONArray("plan_sponsors");
                    for (int i = 0; i < planSponsors.length(); i++) {
                        JSONObject psElement = planSponsors.getJSONObject(i);

                        String name = psElement.optString("name", "");
                        String selector = psElement.optString("selector", "");

                        if (selector.compareTo("0") != 0) {
                            planChoices.add(name);
                            mPlanSponsors.add(selector);
                        }

                    }

                } catch (JSONException e) {
                    Log.e(TAG, "error parsing json", e);
                }

                Log.d(TAG,
                        "onNavigatorAccountLogin...multiple options available, informing UI");

                // The task count is left raised while the UI waits. A later startRefreshProcess
                // clears it if no choice arrives.
                if (!mRefreshListener.onMultipleOptionsAvailable(planChoices)) {
                    Log.d(TAG,
                            "onNavigatorAccountLogin...multiple options available, UI input did not happen.");
                    resetStatusOnFailure();
                }

            } else {
                // Any other status starts polling, with the wait time taken from the response's
                // eta field. Creating the time bomb schedules the first poll at once.
                String etaString = jsonObject.optString("eta");
                int pollWaitTimeFromResponse = NavigatorAccountActivity.getPollWaitTimeFromResponse(
                        etaString,
                        mContext);

                mServerTimeBomb = new CheckServerProgressTimeBomb(new Handler(),
                        pollWaitTimeFromResponse,
                        MyAetnaController.this);
                // When polling runs out of retries, the refresh fails and resets.
                mServerTimeBomb.setListener(new LinkingListener() {
                    @Override
                    public void onFinished() {
                        hardFailAndNotify();
                    }
                });

            }

        }

        @Override
        public void onNavigatorStillWorking(int statusCode, String statusLine,
                                            JSONObject jsonObject) {
            Log.d(TAG, "onNavigatorStillWorking...");
            // Either queues another poll or, after the last retry, posts the finish that hard
            // fails. The activity is told in both cases.
            if (!mServerTimeBomb.handlRetry()) {
                Log.d(TAG, "onNavigatorStillWorking...out of retries. Finishing.");

                mServerTimeBomb.handleFinished();

            }

            mNavigatorAccountListener.onNavigatorStillWorking(
                    statusCode, statusLine, jsonObject);

        }

        @Override
        public void onNavigatorDataReturned(int statusCode, String statusLine,
                                            JSONObject jsonObject) {

            Log.d(TAG, "onNavigatorDataReturned...statusCode=" + statusCode);
            // refreshDocuments runs before decrementTaskCount on purpose, so its increment keeps
            // the count above zero. Example: count 1 becomes 2, then 1, and the run stays
            // REFRESHING until the sync finishes. With a null body the count goes 1 to 0 and
            // onComplete fires.
            if (jsonObject != null) {
                Log.d(TAG, "onNavigatorDataReturned...refreshing documents. ");
                refreshDocuments();
            }
            decrementTaskCount();

            mNavigatorAccountListener.onNavigatorDataReturned(statusCode,
                    statusLine, jsonObject);

        }

        @Override
        public void onNavigatorAccountAPVNeeded(JSONObject jsonObject) {

            Log.d(TAG, "onNavigatorAccountAPVNeeded...");
            // Both the APV-needed response and an exception end the run. The reset clears the
            // count and unregisters the receiver before the activity is told.
            resetStatusOnFailure();
            mNavigatorAccountListener.onNavigatorAccountAPVNeeded(jsonObject);

        }

        @Override
        public void onNavigatorAccountException(String exceptionMessage) {

            Log.d(TAG, "onNavigatorAccountException...");
            resetStatusOnFailure();
            mNavigatorAccountListener
                    .onNavigatorAccountException(exceptionMessage);
        }

        @Override
        public void onDeleteNavigatorLinkedAccountSuccess() {
            mNavigatorAccountListener.onDeleteNavigatorLinkedAccountSuccess();
        }

        @Override
        public void onAccountCreated(TalriliaUser user,
                                     java.util.Map<String, String> cookies, CookieStore cookieStore) {
            mNavigatorAccountListener.onAccountCreated(user,
                    cookies, cookieStore);
        }

        @Override
        public void onAccountLogin(TalriliaUser user,
                                   java.util.Map<String, String> cookies, CookieStore cookieStore) {
            mNavigatorAccountListener.onAccountLogin(
                    user, cookies, cookieStore);
        }

        @Override
        public void onAccountLogin(TalriliaUser user,
                                   java.util.Map<String, String> cookies, CookieStore cookieStore,
                                   String providerName) {
            mNavigatorAccountListener.onAccountLogin(
                    user, cookies, cookieStore, providerName);
        }

        @Override
        public void onAccountLogout(TalriliaUser user) {
            mNavigatorAccountListener.onAccountLogout(user);
        }

        @Override
        public void onPasswordResetRequestCompleted() {
            mNavigatorAccountListener.onPasswordResetRequestCompleted();
        }

    };
    CheckServerProgressTimeBomb mServerTimeBomb;

    /**
     * Starts the document sync service for the linked account and registers for its completion
     * broadcast. It adds a task that is released when the family member read finishes.
     * UUID.fromString throws if the stored link id is not a UUID.
     */
    final void refreshDocuments() {
        Log.d(TAG, "refreshDocuments()");
        Intent intent = new Intent(
                "android.intent.action.SYNC",
                null,
                mContext,
                MyTalriliaDocumentService.class);

        intent.putExtra(
                "command",
                1);

        intent.putExtra(
                "serviceId",
                UUID.fromString(mAccountLinkUUIDString));
        mContext.startService(intent);

        setReceieverRegistration(true);
        incrementTaskCount();

    }

    /**
     * Tracks registration so that the receiver is never registered twice or unregistered when it
     * is not registered. unregisterReceiver throws in that case.
     */
    private boolean mIsRegistered;


    /**
     * Reads the first saved insurance item again, and an empty account link id is reported as
     * onNotLinked.
     */
    final void verifyStillLinked() {
        Log.d(TAG, "VerifyStillLinked....");
        DocumentDatabase db = new DocumentDatabase(mContext);
        String profileId = getProfileIdFromPreferences();
        db.getSavedDataItemsAsync(
                profileId,
                MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE,
                new MyTalriliaDataItem.MyTalriliaDataItemListener() {

                    @Override
                    public void onDocumentsRead(List<MyTalriliaDataItem> items) {
                        Log.d(TAG, "VerifyStillLinked....DocumentsRead, item count="
                                + items.size());
                        if (items.size() > 0) {
                            InsuranceDataItem item = (InsuranceDataItem) items.get(0);


                            if (item.getAccountLinkId().compareTo("") == 0) {
                                Log.d(TAG, "VerifyStillLinked....NOT LINKED ANYMORE!");
                                mRefreshListener.onNotLinked();
                            }

                        }
                    }

                    @Override
                    public void onNoKey1() {

                    }

                });
    }

    /**
     * The UI hears about the failure before the state is cleared. The reset does not call
     * onComplete.
     */
    final void hardFailAndNotify() {
        Log.d(TAG, "hardFailAndNotify....");
        mRefreshListener.onFailure();
        resetStatusOnFailure();
    }


    /**
     * Forces the count to zero and unregisters directly, without going through
     * updateCurrentStatus, so onComplete is not called on failure.
     */
    final void resetStatusOnFailure() {
        Log.d(TAG, "resetStatusOnFailure....");
        mPendingTaskCount = 0;
        mCurrentStatus = Status.NOT_RUNNING;
        setReceieverRegistration(false);
    }


    private void incrementTaskCount() {
        Log.d(TAG, "incrementTaskCount....");
        mPendingTaskCount++;
        updateCurrentStatus();
    }


    final void decrementTaskCount() {
        Log.d(TAG, "decrementTaskCount....");
        mPendingTaskCount--;
        updateCurrentStatus();
    }

    /**
     * Every increment or decrement passes through here. A count of zero or below ends the run,
     * calls onComplete and drops the receiver.
     */
    private void updateCurrentStatus() {
        Log.d(TAG, "updateCurrentStatus....pending task count=" + mPendingTaskCount);
        if (mPendingTaskCount > 0) {
            mCurrentStatus = Status.REFRESHING;

        } else {
            Log.d(TAG, "onComplete()...finishing.");
            mCurrentStatus = Status.NOT_RUNNING;
            mRefreshListener.onComplete();
            setReceieverRegistration(false);
        }
    }

    /**
     * Ends one family member check. With no members it asks for another sync, whose broadcast
     * starts the next check. Each read releases one task, so the count only reaches zero once
     * members are found.
     */
    private MyTalriliaDataItem.MyTalriliaDataItemListener mFamilyMemberDocumentListener = new MyTalriliaDataItem.MyTalriliaDataItemListener() {

        @Override
        public void onDocumentsRead(List<MyTalriliaDataItem> items) {
            Log.d(TAG, "Verifying Data is ready....onDocsRead");

            List<FamilyMemberDataItem> familyMembers = new ArrayList<FamilyMemberDataItem>();
            for (MyTalriliaDataItem item : items) {
                FamilyMemberDataItem fmItem = (FamilyMemberDataItem) item;
                familyMembers.add(fmItem);
            }

            // Example: count 1 after a sync; no members calls refreshDocuments to make it 2, then
            // the decrement makes it 1. Once members appear, the decrement takes 1 to 0 and
            // onComplete fires.
            if (familyMembers.size() < 1) {
                Log.d(TAG, "Verifying Data is ready....onDocsRead, family members not in sync...");
                refreshDocuments();
            } else {
                Log.d(TAG,
                        "Verifying Data is ready....family member documents found. We are ready to go. ");
                //the data is ready to go.
                mNumberOfTimesVerifyAttempted = 0;
                mVerificationModeOnly = false;
            }

            decrementTaskCount();


        }

        @Override
        public void onNoKey1() {

        }

    };

    /**
     * Each call is one attempt, capped by MAX_VERIFICATION_RETRIES. The receiver is registered
     * first so the broadcast from any sync this read triggers is caught.
     */
    final void verifyFamilyMemberDataPresent() {
        Log.d(TAG, "verifying family members data present. CurrentRetryCount="
                + mNumberOfTimesVerifyAttempted);

        if (mNumberOfTimesVerifyAttempted < MAX_VERIFICATION_RETRIES) {
            setReceieverRegistration(true);
            AuthCore authcore = AuthCore.getInstance();

            // Reads family members under the raw member id, without the "0" fallback used for the
            // other reads.
            String myTalriliaUUIDString = authcore.getMemberId();

            //need to find out if we have saved data for family members.

            DocumentDatabase db = new DocumentDatabase(mContext);

            db.getSavedDataItemsAsync(
                    myTalriliaUUIDString,
                    MyTalriliaDocument.DOCUMENT_TYPE.FAMILY_MEMBER,
                    mFamilyMemberDocumentListener);

            // The attempt is counted when the read is queued, not when it completes.
            mNumberOfTimesVerifyAttempted++;
        } else {
            Log.d(TAG,
                    "Maximum number of retries for verification has been reached. Hard stopping.");
            // The counters are cleared after the failure so the next verification starts from zero
            // attempts.
            hardFailAndNotify();
            mNumberOfTimesVerifyAttempted = 0;
            mVerificationModeOnly = false;
        }
    }


    /**
     * Listens for DocumentServiceCompleteAction on the application context while a sync may be in
     * progress.
     */
    private void setReceieverRegistration(boolean shouldRegister) {
        Log.d(TAG, "recieverRegistration=" + shouldRegister);

        if (shouldRegister) {

            if (!mIsRegistered) {
                IntentFilter filter = new IntentFilter("DocumentServiceCompleteAction");
                mContext.registerReceiver(broadcastReceiver, filter);
                mIsRegistered = true;
            }
        } else {

            if (mIsRegistered) {
                mContext.unregisterReceiver(broadcastReceiver);
                mIsRegistered = false;
            }


        }


    }

    /**
     * Acts only while an account link id is known. The serviceId UUID is compared without regard
     * to case, and only a match triggers the family member check.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "broadcast recieved...intent=" + intent);
            if (mAccountLinkUUIDString == null) {
                Log.d(TAG, "broadcast recieved...but we dont care about this broadcast");
            } else {
                Bundle bundle = intent.getExtras();

                if (bundle.containsKey("serviceId")) {
                    Log.d(TAG, "broadcast recieved...but we DO care about this guy.");
                    UUID serviceId = (UUID) (bundle.getSerializable("serviceId"));
                    if (serviceId != null) {
                        String broadcastedId = serviceId.toString().toUpperCase();

                        Log.d(TAG,
                                "broadcast recieved, broadcast id= " + broadcastedId
                                        + " mSpunOffServiceId="
                                        + mAccountLinkUUIDString);

                        if (broadcastedId.compareTo(mAccountLinkUUIDString.toUpperCase()) == 0) {
                            Log.d(TAG, "broadcast recieved...verifying data is ready ");
                            verifyFamilyMemberDataPresent();
                        }

                    }
                }

                // Runs on every broadcast handled here, matching or not, so unlinking is noticed
                // even when the broadcast is for another service.
                verifyStillLinked();
            }

        }

    };

}
