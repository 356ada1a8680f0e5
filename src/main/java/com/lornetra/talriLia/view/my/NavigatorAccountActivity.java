/*
 * Lets the member link an outside insurance account by username and password, then follows the
 * linking until that account's documents have synced. A login posts the credentials through the
 * linking helper under a fresh UUID. The server answers through the listener callbacks below: a
 * plan sponsor choice (300), a start to delayed polling of the data URL (202), or error dialogs.
 * When data comes back, the primary insurance item is rewritten with the UUID as its link id and a
 * document service is started. Its completion broadcast, matched by that UUID, opens the next
 * screen and finishes this one, while a progress overlay and a delayed loading dialog cover the
 * waits.
 */
package com.lornetra.talriLia.view.my;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.NavigatorAccountHelper;
import com.lornetra.talriLia.appointment.NavigatorAccountHelper.LinkingListener;
import com.lornetra.talriLia.appointment.NavigatorAccountListener;
import com.lornetra.talriLia.common.util.PostMappable;
import com.lornetra.talriLia.model.MemberServiceData;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.talrilia.auth.AuthCore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigatorAccountActivity extends TalriliaBaseActivity implements View.OnClickListener, NavigatorAccountListener {
    /**
     * Caps follow-up polls: handlRetry posts another poll while the poll count is at most this
     * value.
     */
    public static final int NUMBER_OF_RETRIES = 3;

    AppointmentSettingHelper helper = null;

    private EditText username;

    EditText password;

    /**
     * Static, so every instance shares it; onCreate overwrites it with the signed-in member id
     * before any login can use it.
     */
    static String familyMemberid= "0";
    private NavigatorAccountHelper navigatorHelper = null;
    /**
     * A new value is made for each login attempt. The same value names the poll URL, becomes the
     * insurance item's link id and tags the document service run that the receiver waits for.
     */
    UUID mUuid = null;

    boolean mIsAetnaCarrier;

    /**
     * Only setProgressBarVisible and showLinkProgressDialog clear or replace these two fields.
     */
    private LinkDisplayTimeBomb linkDisplayTimeBomb;
    private NavigatorLinkLoadingDialog mLinkProgressDialog;

    /**
     * -1 means no sponsor has been chosen. Once set from the sponsor dialog, it indexes both
     * sponsor lists, which are kept in step.
     */
    int mPlanSponsorIndex = -1;
    String mPlanSponsorUrl = "";
    public String planSponsorStr = "";
    private ArrayList<String> planSponsorNameArray;
    private ArrayList<String> planSponsorSelectorArray;

    private MemberServiceData memberServiceData;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigator_link_account);

        helper = AppointmentSettingHelper.getInstance();

        familyMemberid = AuthCore.getInstance().getMemberId();
        username = (EditText)findViewById(R.id.navigator_username);
        password = (EditText)findViewById(R.id.navigator_password);
        // Cancelled is the default result; it becomes OK only when the server accepts the link for
        // processing (202).
        setResult(RESULT_CANCELED);
        OnEditorActionListener mActionListener = new OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent KeyEvent) {

                boolean handled = false;

                // The keyboard's Next action moves focus from username to password.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    password.requestFocus();

                    handled = true;

                }

                return handled;

            }
        };
        username.setOnEditorActionListener(mActionListener);

        mActionListener = new OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent KeyEvent) {

                boolean handled = false;

                // Done only hides the keyboard and clears focus; it does not submit, so the login
                // button must still be pressed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                    password.clearFocus();
                    handled = true;

                }

                return handled;

            }
        };
        password.setOnEditorActionListener(mActionListener);
        username.requestFocus();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key reads as false.
            mIsAetnaCarrier = extras.getBoolean("is_aetna_carrier");
            if (extras.containsKey("memberServiceData")) {
                memberServiceData = extras.getParcelable("memberServiceData");
            }
        }
        findViewById(R.id.navigator_login).setOnClickListener(this);
        findViewById(R.id.importantInfoButton).setOnClickListener(this);

        TextView createAccountButton = (TextView) findViewById(R.id.createAccountButton);
        createAccountButton.setOnClickListener(this);

        // Without the parcel, the layout's own texts, the built-in disclaimer and the built-in
        // create-account URL stay in use.
        if (memberServiceData != null) {
            createAccountButton.setText(memberServiceData.getCreateAccountText());
            ((TextView) findViewById(R.id.navigator_text)).setText(memberServiceData.getFirstBox());
            ((TextView) findViewById(R.id.password_text)).setText(memberServiceData.getSecondBox());
            TextView headerText = (TextView) findViewById(R.id.headerText);
            // Joins prefix, carrier name and suffix with single spaces, then parses the result as
            // HTML so markup in those strings renders.
            String headerStr = String.format("%s %s %s",
                    getString(R.string.navigator_link_header_pre),
                    memberServiceData.getName(),
                    getString(R.string.navigator_link_header_suf));
            headerText.setText(Html.fromHtml(headerStr));

            TextView linkInfoView = (TextView) findViewById(R.id.linkInfoText);
            String linkInfoText = String.format("%s", memberServiceData.getInstructionsFromNN());
            // Empty instructions also hide the view, so no blank gap is left in the layout.
            if(!linkInfoText.isEmpty()) {
                linkInfoView.setText(Html.fromHtml(linkInfoText));
            }else {
                linkInfoView.setText("");
                linkInfoView.setVisibility(View.GONE);
            }


            TextView newCarrierInfoText = (TextView) findViewById(R.id.noAccountText);
            String infoBelowPasswordText = memberServiceData.getCreateAccountInstructionsFromNN();
            // Unlike the instructions above, null or empty text here only clears the view; it
            // stays visible.
            if(infoBelowPasswordText != null && !infoBelowPasswordText.isEmpty()) {
                newCarrierInfoText.setText(Html.fromHtml(infoBelowPasswordText));
            }else{
                newCarrierInfoText.setText("");
            }

            setImageView();

        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @SuppressLint("InlinedApi")
    private void setImageView() {
        final ImageView imageViewLogo = (ImageView) findViewById(R.id.carrierLogo);
        String url = memberServiceData.getCarrierLogo();

        // The logo is fetched off the UI thread, and only when a non-empty URL is given. Otherwise
        // the layout's default image remains.
        if (url != null && !url.isEmpty()) {
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... urls) {
                    InputStream is = null;
                    URL url1  = null;
                    try {
                        url1 = new URL(urls[0]);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return null;
                    }
                    HttpURLConnection urlConnection = null;
                    try {
                        urlConnection = (HttpURLConnection) url1.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                    // Sets 30-second connect and read limits. If connect or getInputStream fails,
                    // the error is only logged and the stream stays null, and
                    // BitmapFactory.decodeStream then returns null.
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setDoInput(true);
                    try {
                        urlConnection.connect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        is = urlConnection.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return BitmapFactory.decodeStream(is);
                }

                @Override
                protected void onPostExecute(Bitmap mIcon) {
                    // Runs on the UI thread and wraps whatever bitmap the decode returned.
                    imageViewLogo.setImageDrawable(new BitmapDrawable(getResources(), mIcon));
                }
            }.execute(url);
        }
    }

    /**
     * Each show restarts the 5-second loading-dialog timer, because any pending timer is defused
     * first; repeated calls (the login click, attemptToLogin, each poll) push the dialog back.
     * Hiding also dismisses the loading dialog, while showing leaves an open dialog in place.
     */
    final void setProgressBarVisible(int visible){
        RelativeLayout progressBar = (RelativeLayout)findViewById(R.id.progressRelativeLayoutNavigator);
        progressBar.setVisibility(visible);

        if (linkDisplayTimeBomb != null){
            linkDisplayTimeBomb.defuse();
            linkDisplayTimeBomb = null;
        }
        if (visible == View.VISIBLE){
            linkDisplayTimeBomb = new LinkDisplayTimeBomb();
        }else if (mLinkProgressDialog != null){
            mLinkProgressDialog.dismiss();
            mLinkProgressDialog = null;
        }
    }

    /**
     * Handles the document service's completion broadcast. It acts only after a sync was started
     * from this screen, and only when the broadcast's serviceId equals that run's UUID, so
     * broadcasts for other runs are ignored.
     */
    private BroadcastReceiver mDocumentServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (documentServiceUUID != null){
                Bundle extras = intent.getExtras();
                if (extras.containsKey("serviceId")){
                    UUID uid = (UUID) extras.getSerializable("serviceId");
                    if (uid.compareTo(documentServiceUUID) == 0){

                        setProgressBarVisible(View.INVISIBLE);
                        Intent i = new Intent(NavigatorAccountActivity.this, MyAetnaActivity.class);
                        i.putExtra("is_aetna_carrier", mIsAetnaCarrier);
                        i.putExtra("AetnaNavigatorLinked",documentServiceUUID);
                        startActivity(i);
                        finish();

                    }
                }
            }

        }
    };
    @Override
    public void onResume() {
        // Registered only between onResume and onPause, so it does not receive a completion
        // broadcast sent while the screen is paused.
        registerReceiver(mDocumentServiceReceiver,
                new IntentFilter("DocumentServiceCompleteAction"));
        super.onResume();
    }
    @Override
    public void onPause() {
        unregisterReceiver(mDocumentServiceReceiver);
        super.onPause();
    }

    long mLastClickTime = -1;
    UUID documentServiceUUID;
    @Override
    public void onClick(View v) {

        long current = System.currentTimeMillis();
        // Debounce: a click counts only if 1000 ms have passed since the last accepted click.
        // Example: accepted at 5000, ignored at 5600, accepted at 6000.
        if (mLastClickTime == -1 || (current - mLastClickTime) >= 1000) {
            mLastClickTime = current;
            switch (v.getId()) {
                case R.id.navigator_login:

                    Log.v("MemberServices", "clicked on login : ");
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                    captureData("my_insurance", 0, "link_account", null);

                    // A new helper is built on each click, so a retry sends whatever the fields
                    // hold now, trimmed.
                    navigatorHelper = new NavigatorAccountHelper(
                        	username.getText().toString().trim(),
                        	password.getText().toString().trim(),
                        	familyMemberid);

                    setProgressBarVisible(View.VISIBLE);
                    attemptToLogin();

                    break;
                case R.id.importantInfoButton:
                    /* Show the legal blurb */
                    String text = getString(R.string.navigator_legal_stuff);
                    // The carrier's disclaimer replaces the built-in legal text when the parcel is
                    // present.
                    if(memberServiceData != null){
                        text = memberServiceData.getDisclaimer();
                    }
                    showSimpleMessageDialog(R.string.navigator_info_button, text);
                    break;
                case R.id.createAccountButton:
                    captureData("my_insurance", 0, "create_aetna_account", null);
                    String url;
                    if(memberServiceData != null) {
                        url = memberServiceData.getUrl();
                    }else{
                        url = "http://www.carrier.example";
                    }
                    Intent aetnaLogin= new Intent(Intent.ACTION_VIEW);
                    aetnaLogin.setData(Uri.parse(url));
                    startActivity(aetnaLogin);
                    break;
            }
        }

    }

    public void attemptToLogin(){

        // A new UUID is made on every call, including the retry after a sponsor is picked, so
        // later polls and the link id use the latest attempt's value.
        mUuid = UUID.randomUUID();
        mPlanSponsorUrl = navigatorHelper.getNavigatorLoginURL(mContext, mUuid.toString());

        if(mPlanSponsorIndex >= 0){
            // The captured index is 1-based: a dialog choice of 0 is sent as "1". planSponsorStr
            // stays empty until a sponsor is chosen and is then sent with every later login.
            captureData("plan_sponsor", 0, "sponsor_select", (mPlanSponsorIndex + 1) + "");
            planSponsorStr = planSponsorSelectorArray.get(mPlanSponsorIndex);
        }

        String appVersion = "";
        try {
            // If the package lookup fails, the version name falls back to an empty string.
            appVersion = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PostMappable mappable = navigatorHelper.getMappable(mContext, appVersion, planSponsorStr);
        setProgressBarVisible(View.VISIBLE);

        // The outcome comes back through this activity's listener callbacks: login, still working,
        // data, exception or profile validation.
        helper.attemptNavigatorLogin(mPlanSponsorUrl.toString(), mappable, this);
    }

    /**
     * Needs mUuid and navigatorHelper from an earlier attemptToLogin; it polls the data URL for
     * that attempt's UUID.
     */
    public void checkServerProgress() {

        String uuidString = mUuid.toString();
        mPlanSponsorUrl = navigatorHelper.getNavigatorDataUrl(mContext, false, uuidString);
        helper.getNavigatorData(mPlanSponsorUrl,this);
        setProgressBarVisible(View.VISIBLE);
    }
    /**
     * Schedules polls on a Handler. The constructor posts the first poll after timeToWait ms, and
     * each poll raises mTimesTried right after it is issued. A still-working reply then asks
     * handlRetry for another poll or, once retries run out, calls handleFinished.
     */
    class CheckServerProgressTimeBomb extends Handler{
        private int mTimeToWait;
        private Handler mResponseHandler;
        int mTimesTried;

        LinkingListener mListener;
        public void setListener(LinkingListener l){
            mListener = l;
        }
        public CheckServerProgressTimeBomb(Handler responseHandler, int timeToWait) {
             mTimeToWait = timeToWait;
             mTimesTried = 0;
             mResponseHandler = responseHandler;
             postDelayed(new Runnable() {
                  public void run() {
                      checkServerProgress();
                      mTimesTried++;
                  }
             }, mTimeToWait );
        }

        /**
         * Posts another poll, again after mTimesTried ms delay of timeToWait, while mTimesTried is
         * at most NUMBER_OF_RETRIES. With the cap at 3, a count of 3 still retries and a count of
         * 4 returns false.
         */
        public boolean handlRetry() {
            if (mTimesTried <= NUMBER_OF_RETRIES){
                postDelayed(new Runnable() {
                    public void run() {
                        checkServerProgress();
                        mTimesTried++;
                    }
               }, mTimeToWait );
               return true;
            }else{
                return false;
            }
        }

        /**
         * Delivers onFinished through the response handler. mListener must be set first; the 202
         * branch sets it right after construction.
         */
        public void handleFinished() {
            mResponseHandler.post(new Runnable() {
                public void run() {
                    mListener.onFinished();
                }
            });
        }
    }

    private CheckServerProgressTimeBomb mServerTimeBomb;
    /**
     * Shows the loading dialog 5000 ms after it is created unless defused. Defusing only sets the
     * flag, so the posted runnable still runs and then does nothing.
     */
    class LinkDisplayTimeBomb extends Handler{
        boolean defused;
        public LinkDisplayTimeBomb() {
            postDelayed(new Runnable() {
                public void run() {
                    if (!defused){
                        showLinkProgressDialog();
                    }

                }
            }, 5000 );
        }
        public void defuse() {
            defused = true;
        }
    }

    @Override
    public void onDeleteNavigatorLinkedAccountSuccess() {

        if(familyMemberid != null) {
            Log.d(TAG, "User " + familyMemberid + " link to Navigator data was deleted.");
        }
    }

    /**
     * Hides the overlay and lists one row per kept sponsor, all with the same icon. Picking a row
     * stores its index and runs attemptToLogin again; the dialog is not shown if the activity is
     * finishing.
     */
    private void showPlanSponsorMenuOptions(){
        setProgressBarVisible(View.INVISIBLE);

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();

        for(int i=0; i < planSponsorNameArray.size(); i++){

            String name = planSponsorNameArray.get(i);

            map = new HashMap<String, String>();
            map.put("icon", String.valueOf(R.drawable.carematch_distance));
            map.put("name",name);
            list.add(map);
        }
        SimpleAdapter listAdapter = new SimpleAdapter(this,
                                                        list,
                                                        R.layout.one_line_list_item_with_image,
                                                        new String[] {"icon","name"},
                new int[] { R.id.image1, R.id.text1 });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Choose your view");
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mPlanSponsorIndex = which;
                attemptToLogin();
            }
        });
        if (!this.isFinishing()){
            builder.create().show();
        }
    }

    @Override
    public void onNavigatorAccountLogin(int responseCode, String message, JSONObject json) {

        // 300 means the account has several plan sponsors, and the member must pick one before the
        // login can proceed.
        if(responseCode == 300) {

            planSponsorSelectorArray = new ArrayList<String>();
            planSponsorNameArray = new ArrayList<String>();
            JSONArray planSponsor = null;
            try {
                planSponsor = json.getJSONArray("plan_sponsors");
                for (int i = 0; i < planSponsor.length(); i++) {

                    JSONObject properties = planSponsor.getJSONObject(i);
                    String name=properties.optString("name", "");
                    String selector =properties.optString("selector", "");
                    // Skips entries whose selector is "0". Names and selectors are added together,
                    // so both lists share indexes. If a JSONException occurs, entries parsed
                    // before it are kept and the dialog is still shown.
                    if(selector.compareTo("0") != 0){
                        planSponsorNameArray.add(name);
                        planSponsorSelectorArray.add(selector);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            showPlanSponsorMenuOptions();
        }else if(responseCode == 202) {
            this.setResult(RESULT_OK);
            // The eta is in seconds: "20" gives a 20000 ms wait before the first poll, and a
            // missing eta gives 35000 ms.
            int waitTime = getPollWaitTimeFromResponse(json.optString("eta"), this);
            mServerTimeBomb = new CheckServerProgressTimeBomb(new Handler(), waitTime);
            mServerTimeBomb.setListener(new LinkingListener() {

                @Override
                public void onFinished() {
                    setProgressBarVisible(View.INVISIBLE);
                    Toast.makeText(mContext, R.string.aetna_linking_try_again, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onNavigatorStillWorking(int responseCode, String message, JSONObject jsonObject) {

	if (jsonObject!= null){
	    if (jsonObject.optString("message") != null){
                Log.d(TAG, "Response from Scraper: " + jsonObject.optString("message"));
	    }
	}
        // Polls again while under the retry cap. Otherwise onFinished hides the overlay and shows
        // a try-again toast.
        if(!mServerTimeBomb.handlRetry()){
            mServerTimeBomb.handleFinished();
        }
    }

    @Override
    public void onNavigatorDataReturned(int responseCode, String message, JSONObject json) {

        final DocumentDatabase database = new DocumentDatabase(this);

        final String memberID = AuthCore.getInstance().getMemberId();

        // A null body does nothing, and the overlay stays as it is.
        if(json != null) {
            JSONObject meta = json.optJSONObject("meta");
            if(meta != null){
                navigatorHelper.setLastUpdateFromResponse(meta, this);
            }

            database.getSavedDataItemsAsync(memberID, MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE,
                    new MyTalriliaDataItem.MyTalriliaDataItemListener() {

                        @Override
                        public void onNoKey1() {
                        }

                        @Override
                        public void onDocumentsRead(List<MyTalriliaDataItem> item) {

                            // An empty list leaves the data untouched.
                            if (item.size() > 0) // Need to access the primary item only. (i.e - the first item)
                            {
                                InsuranceDataItem oldItem = (InsuranceDataItem) item.get(0);
                                try {
                                    // The item is rebuilt from the old item's JSON under
                                    // "primary-medical" and carries the attempt's UUID as link id.
                                    // The sync service starts only if the database replace returns
                                    // true.
                                    InsuranceDataItem newItem = new InsuranceDataItem(oldItem.getJsonObject(), "primary-medical");
                                    newItem.setAccountLinkId(mUuid.toString());
                                    if (database.replaceDataItem(MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE, oldItem, newItem, memberID, null))
                                    {
                                        // Set before the service starts, so the receiver can match
                                        // the completion broadcast to this run.
                                        documentServiceUUID = mUuid;
                                        Intent intent = new Intent(Intent.ACTION_SYNC, null, NavigatorAccountActivity.this, MyTalriliaDocumentService.class);

                                        intent.putExtra("command", 1);
                                        intent.putExtra("serviceId", documentServiceUUID);
                                        startService(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

            );
        }
    }
    @Override
    public void onBackPressed(){
        // CLEAR_TOP brings an existing MyInsurance on the back stack to the front and drops
        // activities above it; super.onBackPressed then finishes this screen.
        Intent i = new Intent(NavigatorAccountActivity.this, MyInsurance.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        super.onBackPressed();
    }

    /**
     * Returns milliseconds: null or empty gives 35000, and "12" gives 12000. Non-numeric text
     * makes Integer.parseInt throw NumberFormatException, which this method does not catch.
     */
    public static int getPollWaitTimeFromResponse(String slotAcceptingMessage, Context c) {
        int waitTime = 35000;
        if (slotAcceptingMessage != null && slotAcceptingMessage.length() > 0) {
            waitTime = Integer.parseInt(slotAcceptingMessage)*1000;
        }
        return waitTime;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @SuppressLint("InlinedApi")
    public void onNavigatorAccountException(String message) {
        setProgressBarVisible(View.INVISIBLE);

        // A null or empty message is replaced with a default. The dialog text then depends only on
        // whether the message contains "Unprocessible entity": if so, the try-again string is
        // shown, otherwise the expired-account string.
        if (message == null || message.isEmpty()) {
            message = "Login failure! Please enter your information again.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (message != null && message.contains("Unprocessible entity")){
            builder.setMessage(R.string.aetna_linking_try_again);
        }else{
            builder.setMessage(R.string.aetna_account_expired);
        }
        builder.setTitle(R.string.navigator_account).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do nothing
            }
        });

        builder.create().show();

    }

    @Override
    public void onNavigatorAccountAPVNeeded(JSONObject json) {
        setProgressBarVisible(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog appears only when the JSON has a "message" key. The try-again string is the
        // default, a non-empty server message overrides it, and a message mentioning Annual
        // Profile Validation overrides that; the last setMessage call wins.
        if(json.has("message") ) {

            String message = json.optString("message");
            builder.setMessage(
                    R.string.aetna_linking_try_again);
            // org.json's optString returns a JSON null as the text "null", so that literal counts
            // as no message.
            if(message != null && message.length() > 0 && !message.equals("null")) {
                builder.setMessage(message);
                if (message.indexOf("Annual Profile Validation") != -1) {
                    builder.setMessage(R.string.aetna_annual_profile_validation);
                }
            }


            builder.setTitle(R.string.navigator_account).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
    }

    /**
     * Show the progress dialog
     */
    final void showLinkProgressDialog() {
        // Any open dialog is dismissed and replaced. The new one shows the carrier logo, cannot be
        // cancelled by the user, and is closed by setProgressBarVisible(View.INVISIBLE); it is not
        // shown if the activity is finishing.
        if (mLinkProgressDialog != null) {
            mLinkProgressDialog.dismiss();
        }

        mLinkProgressDialog = new NavigatorLinkLoadingDialog(this);
        mLinkProgressDialog.setLogoUrl(memberServiceData.getCarrierLogo());
        mLinkProgressDialog.setCancelable(false);
        if (!this.isFinishing()){
            mLinkProgressDialog.show();
        }
    }

    /**
     * Class.toString adds a "class " prefix to the full class name, so log tags read that way.
     */
    private static final String TAG = NavigatorAccountActivity.class.toString();
}
