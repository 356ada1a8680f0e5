/*
 * The proxy is created in onCreate and receives the lifecycle, dialog, menu, progress and
 * activity-result callbacks. The session id lives in the proxy and is saved and restored under the
 * "sessionId" key. Alongside these forwards, onResume and onStop open and close the Appboy
 * session. The in-app message manager is registered in onResume and unregistered in onPause.
 * MyApplication.sAppboyRefreshSliders is shared across activities and decides when in-app messages
 * are refreshed.
 */
package com.lornetra.talriLia;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.appboy.Appboy;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.lornetra.talriLia.common.util.ProgressListener;
import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.providers.enums.FacilityType;

import java.util.Set;

/**
 * Lets a FragmentActivity reuse TalriliaBaseActivity behaviour by delegating to a proxy instance
 * that wraps this activity.
 */
public class TalriliaBaseLauncherActivity extends FragmentActivity implements DialogInterface.OnDismissListener, ProgressListener {
    /**
     * The proxy is built with new rather than launched, so it has no window of its own. Its
     * overrides route window lookups and activity launches to the wrapped activity, so inherited
     * base-class code acts on the visible screen.
     */
    protected class talriLiaBaseActivityProxy extends TalriliaBaseActivity {
        private Activity mActivity = null;

        public talriLiaBaseActivityProxy(Activity activity) {
            // Gives the proxy this activity as its base context, so Context calls made by
            // inherited code resolve against the real activity.
            attachBaseContext(activity);
            setIntent(activity.getIntent());
            mActivity = activity;
        }

        @Override
        protected Activity getCurrentActivity() {
            return mActivity;
        }

        @Override
        public Window getWindow() {
            return mActivity.getWindow();
        }

        @Override
        public WindowManager getWindowManager() {
            return mActivity.getWindowManager();
        }

        @Override
        public void startActivity(Intent intent) {
            mActivity.startActivity(intent);
        }

        @Override
        public boolean startActivityIfNeeded(Intent intent, int requestCode) {
            return mActivity.startActivityIfNeeded(intent, requestCode);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Stays null until onCreate assigns it; every forwarding method below dereferences it without
     * a check.
     */
    protected talriLiaBaseActivityProxy mProxy = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mProxy.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return mProxy.onCreateOptionsMenu(menu);
    }

    public void onProgressCancel() {
        mProxy.onProgressCancel();
    }

    public void onProgressComplete() {
        mProxy.onProgressComplete();
    }

    public void onPublishProgress(long downloadedCount, long totalToDownload) {
        mProxy.onPublishProgress(downloadedCount, totalToDownload);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mProxy = new talriLiaBaseActivityProxy(this);

         // Keeps the soft keyboard hidden when the window first appears; this is set before the
         // proxy's own onCreate logic runs.
         this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // Runs only after the proxy has its context, intent and window, since the base-class setup
        // depends on them.
        mProxy.processOnCreate();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return mProxy.onCreateDialog(id);
    }

    public void onDismiss(DialogInterface dialog) {
        mProxy.onDismiss(dialog);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        mProxy.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The framework calls this after onStart, so the saved id replaces whatever session id the
        // proxy held at that point.
        mProxy.mSessionId = savedInstanceState.getString("sessionId");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Must use the same key that onRestoreInstanceState reads back.
        outState.putString("sessionId", mProxy.mSessionId);
        super.onSaveInstanceState(outState);
    }

    public void onUserInteraction() {
        mProxy.onUserInteraction();
    }

    protected String getSessionId() {
        return mProxy.mSessionId;
    }

    protected DBHelper getDBHelper() {
        // sDbHelper is a static field of the proxy class, so every activity using this launcher
        // sees the same helper.
        return talriLiaBaseActivityProxy.sDbHelper;
    }

    protected Set<String> getDatabaseCompleteSet() {
        return mProxy.mDatabasesComplete;
    }

    protected void setProviderCategory(int providerCategory) {
        mProxy.mProviderCategory = providerCategory;
    }

    protected void setFacilityType(FacilityType facilityType) {
        mProxy.mFacilityType = facilityType;
    }

    protected void setSpecialtyDeepLink(long specialtyDeepLink) {
        mProxy.mSpecialtyDeepLink = specialtyDeepLink;
    }

    protected void launchOrUpdateMedications(Bundle extras) {
        mProxy.launchOrUpdateMedications(extras);
    }

    protected boolean isLogUploadNeeded() {
        return mProxy.isLogUploadNeeded();
    }

    public void captureData(String entityName, long timeStart, String event, String reason) {
        mProxy.captureData(entityName, timeStart, event, reason);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mProxy.processOnStart(false);

        Log.d("MARK","appboy base activity start: " + this.getClass());
        Log.d("MARK","appboy refresh is: " + MyApplication.sAppboyRefreshSliders);

    }

    @Override
    protected void onStop() {
        super.onStop();
        mProxy.processOnStop();
        Appboy.getInstance(this).closeSession(this);
        Appboy.getInstance(this).closeSession(this);


        Log.d("MARK","appboy base activity stop: " + this.getClass());

    }

    @Override
    public void onResume() {
        super.onResume();
        mProxy.processOnResume();
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);

        // If openSession returns true, the activity has changed and the slider
        // should be refreshed.
        Log.d("MARK", "appboy start about to call opensession");
        // A true result means the user has come from a different activity, which calls for a
        // slider refresh.
        boolean openStatus = Appboy.getInstance(this).openSession(this);
        if(openStatus)
        {
            Log.d("MARK", "appboy start set mRefreshData true");
            MyApplication.sAppboyRefreshSliders = true;
        }
        else
        {
            //this is from staying within same activity
            Log.d("MARK", "appboy start openSession is false");
        }

        //here check, if true refresh the slider

        Log.d("MARK","appboy base activity resume: " + this.getClass());
        // Because the flag is static, a true value set by any activity triggers a refresh here. It
        // is then cleared, so only one refresh happens. For example, returning from another
        // activity gives openSession true, the flag becomes true, messages are refreshed, and the
        // flag goes back to false. Resuming the same activity gives false, so there is no refresh
        // unless other code set the flag.
        if(MyApplication.sAppboyRefreshSliders)
        {
            Log.d("MARK","appboy refresh is true, show slider and set to false");
            Appboy.getInstance(this).requestInAppMessageRefresh();
            MyApplication.sAppboyRefreshSliders = false;
            Log.d("MARK","appboy refresh is now: " + MyApplication.sAppboyRefreshSliders);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        mProxy.processOnPause();
        // Pairs with the registration in onResume, so only the resumed activity shows in-app
        // messages.
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(this);

        Log.d("MARK", "appboy base activity pause: " + this.getClass());
    }


}
