/*
 * Shows provider search results in a WebView and controls every page load. URLs from the intent or
 * from tapped links are rewritten with category, specialty, sort, family member and carrier
 * parameters before they load. Custom link schemes become dial, navigation, contact, map and
 * booking actions. Network sorting depends on co-brand admin flags (from getAdminFlags or
 * mNarrowNetworkListener) and on the first saved insurance record, read through
 * setMemberIdGroupNumber, hasCarrier and carrierInfoCompleted. onPageStarted and onPageFinished
 * reclassify each URL with determineResultingWebView into mSearchProvidersOrPhysiciansSearch,
 * which later decides the sort menu rows, the progress text and the analytics labels. Save and
 * unsave requests come from page JavaScript, may wait for a login, and end in local document
 * database changes plus a document service sync.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.appboy.Appboy;
import com.lornetra.talriLia.view.provider.ProviderSearch;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.model.TalriliaProvider;
import com.lornetra.talriLia.model.TalriliaProvidersList;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.my.AllergyDataItem;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.FacilityDataItem;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MedicationDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.PhysicianDataItem;
import com.lornetra.talriLia.newsAlerts.util.WebServiceClient;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.lornetra.talriLia.view.my.MyInsurance;
import com.lornetra.talriLia.view.provider.ProviderSavedDetail;
import com.lornetra.talriLia.widget.DecisionSupportAlertDialog;
import com.lornetra.talriLia.widget.NetworkSteerageAlertDialog;
import com.talrilia.auth.AuthCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity lifecycle drives the flow: onCreate builds the WebView and reads the starting URL,
 * onResume rewrites that URL and loads it, and the inner WebViewClient intercepts later
 * navigation. setupProgressBarDialog looks up the overlay views and runs in onResume only when
 * shouldRefresh is set. It must have run before setProgressBarVisible or setTextProgressBarDialog
 * is called, because both use those views.
 */
public class ProvidersWebView extends TalriliaBaseActivity {

    /**
     * Category code that resolveCategory takes from the current URL: 4 for specialty searches, 1
     * to 14 for facility categories and sub-categories, and -1 for searches by name. It selects
     * the co-brand disclaimer texts and narrow-network flags in getAdminFlags and
     * mNarrowNetworkListener, and both skip their updates while it is -1. It also chooses between
     * physician and facility labels for analytics and sort events.
     */
    int medical_category = 4;

    /**
     * Log tag for this activity's Log.v calls, built from WebViewSimple's simple class name.
     */
    private static final String TAG = WebViewSimple.class.getSimpleName();
    /**
     * Name under which WebViewJavascriptInterface is exposed to page scripts, which call its
     * methods as talriLiaAndroid.methodName.
     */
    private static final String JAVASCRIPT_INTERFACE = "talriLiaAndroid";

    /**
     * Static, so it is shared by every instance. onCreate and onResume reset it from AuthCore's
     * member id, with "0" when that is null, and it is appended as family_member_id by
     * setFamilyMemberIdIfNotSet and addSortByNetworkToUrl.
     */
    static String familyMemberid = "0";

    /**
     * Arguments for setTextProgressBarDialog. INSURANCE_INFO_LOADING shows the contacting-provider
     * text only while isAccountSet() holds. JUST_LOADING always shows the plain loading text.
     */
    private final int INSURANCE_INFO_LOADING = 0;
    private final int JUST_LOADING = 1;

    /**
     * Last visibility given to the progress overlay. It is static, so it outlives the activity
     * instance. setProgressBarVisible compares against it to skip calls that would repeat the
     * current state.
     */
    private static int mProgressBarVisible = View.INVISIBLE;

    /**
     * Format for appending a sort; String.format(SORT_BY_STR, "a?x=1", "network") gives
     * "a?x=1&sort_by=network".
     */
    private final String SORT_BY_STR = "%s&sort_by=%s";
    /**
     * Analytics label for the sort menu, such as "Network=On" when the menu leads with the network
     * row.
     */
    private final String NETWORK_STR = "Network=%s";
    private final String NETWORK_SORT = "network";
    /**
     * Marker parameter. determineResultingWebView allows the insurance sort on physician pages
     * that carry it, and onPageFinished copies it onto mUrl when a loaded page has it and mUrl
     * does not.
     */
    private final String NO_REDIRECT = "no_redirect=true";

    /**
     * Request code for the insurance screen. Its result refreshes member data and admin flags, and
     * may show the no-narrow-network message.
     */
    private final int MY_INSURANCE_REQUEST_CODE = 123234;

    private final int PROVIDER_SAVE_REQUEST_CODE = 1232345;

    /**
     * Path fragments matched against or substituted into URLs. Provider list links on
     * /search/providers are rewritten to SEARCH_PHYSICIANS_STRING. URLs holding either of the last
     * two fragments skip the search_model rewrite in setSearchModelToPhysiciansOrFacilities.
     */
    private final String SEARCH_PHYSICIANS_STRING ="/api/v1/medical_providers.native_webkit";
    private final String DEEP_PHYSICIANSVIEW_STRING = "/api/v1/physician";
    private final String SEARCH_SUBSPECIALTY_STRING = "search/sub_specialty";
    private final String SEARCH_PROVIDERS_NATIVE_STRING = "search/providers_native_webkit";

    /**
     * Query fragments for home health care and outpatient-clinic searches. resolveCategory maps
     * the first to 12, and maps the second to 7, or to 8 through 11 when a categories[] sub-value
     * is present.
     */
    private final String HOME_HEALTH_CENTERS = "category_slugs[]=home-health-care";
    private final String OUTPATIENT_CLINICS = "categories[]=7";

    /**
     * Pending save or unsave request recorded by the JavaScript bridge. When
     * mSaveOrUnsaveAfterLogin is set, onAccountLogin replays saveAction or unsaveAction, chosen by
     * mBoolSaveOrUnsaveAction, for mIdToBeSavedOrUnsaved of type mDocTypeToSaveOrUnsave.
     */
    private boolean mSaveOrUnsaveAfterLogin;
    /**
     * Set by inNetworkRelatedMethod before it shows the login prompt. onAccountLogin clears it and
     * shows the loading overlay; the insurance document receiver also clears it.
     */
    private boolean mShowProgressBarAfterLogin;
    boolean mDoInNetworkSortAfterGotFlags;
    private boolean mBoolSaveOrUnsaveAction;
    /**
     * Clickstream label, "physician" or "facility", logged with the item id when it is saved or
     * unsaved.
     */
    private String mClickStreamLabelPhysicianOrFacility;
    long mIdToBeSavedOrUnsaved;
    MyTalriliaDocument.DOCUMENT_TYPE mDocTypeToSaveOrUnsave;
    private TextView mProgressText;
    private RelativeLayout mRelativeLayout;
    Handler mHandlerToShowDialogOffUIThread;
    /**
     * Set by every save or unsave call from the page. Afterwards onPageStarted shows the plain
     * loading text instead of the contacting-provider text for pages on the portal host.
     */
    boolean mSaveAction;

    private DecisionSupportAlertDialog mDecisionSupportAlertDialog;
    private NetworkSteerageAlertDialog mNetworkSteerageAlertDialog;

    /**
     * Set as a side effect of hasCarrier() from the first saved insurance record. It removes the
     * network row in the first branch of showSortOptions, changes the tests in
     * inNetworkRelatedMethod and returnCorrectMenuIndex, and gates the message shown after the
     * insurance screen returns.
     */
    public boolean isAetnaCarrier;

    //MapView stuff
    Location location;
    /**
     * Address passed in the intent. When it is present and the URL has no lat, onResume geocodes
     * it and adds lat and lng parameters.
     */
    String address;
    /**
     * Created on the UI thread right before each FetchProvidersProgressThread starts, so its
     * handleMessage, which launches the map, runs on the UI thread.
     */
    ProvidersHandler mProvidersHandler = null;
    /**
     * Written by FetchProvidersProgressThread and read by ProvidersHandler. The thread posts its
     * message only after assigning this field, and only when the value is not null.
     */
    TalriliaProvidersList locationsList;

    /**
     * Session id. It is restored from onSaveInstanceState when possible and otherwise read from
     * the intent, then passed to the JavaScript bridge, clickstream logging and the screens this
     * activity opens.
     */
    String mSessionId = null;
    /**
     * Working URL that nearly every helper reads or replaces. addMedicalSpecialtyIfNotSet assigns
     * it even when it is called on another string, so the order of calls that touch it matters.
     */
    String mUrl = "";
    WebView mWebView;

    private ProgressBar mProgressBar;

    /**
     * Co-brand admin flags filled by getAdminFlags or mNarrowNetworkListener. The disclaimer texts
     * and category flags are refreshed only when admin_narrow_network is true, so otherwise they
     * keep earlier values. The physicians and facilities flags always come from the same category
     * check for medical_category.
     */
    boolean admin_narrow_network = false;
    boolean admin_narrow_network_physicians = false;
    boolean admin_narrow_network_facilities = false;
    String admin_disclaimerLinkText = null;
    String admin_disclaimerBodyText;
    /**
     * When true, isAccountSet and carrierInfoCompleted also require both a member id and a group
     * number.
     */
    boolean collect_member_id_group_number = false;

    /**
     * True when the starting URL is the saved-providers page. onKeyDown then handles Back from a
     * detail page by rebuilding the saved list.
     */
    private boolean isSavedProvidersUrl = false;

    /**
     * Set after reloadSavedProviders so the next Back closes the activity. It is reset whenever
     * the WebView loads a link itself.
     */
    private boolean shouldFinishOnBack = false;

    private Button mSortOptions = null;
    private Button mMapOption = null;

    private TextView mTitle = null;

    /**
     * On the first showSortOptions after a refresh, an existing sort_by other than carematch is
     * renamed to default_sort in the sort base URL.
     */
    private boolean mIsFirstTime = true;

    /**
     * onCreate sets this so the first onResume builds and loads the page. The CAREPREF result
     * clears it, so returning from that screen keeps the current page.
     */
    private boolean shouldRefresh = false;

    private String memberId = "";
    private String groupNumber = "";

    /**
     * Sort base URL built in showSortOptions: the provider endpoint constant followed by the
     * current query, without format, page and sort_by. sortByNetwork starts from it for every mode
     * except 1, and it stays the empty string until showSortOptions has run.
     */
    private String mSortBaseUrl = "";

    private final int SORT_REQUEST_CODE = 1000;

    private final int CAREPREF_REQUEST_CODE = 10001;

    /**
     * Whether the sort menu leads with the network row ("On") or offers the featured row ("Off").
     * returnCorrectMenuIndex reads it to shift row indexes.
     */
    String mNetworkOnOff = "Off";
    /**
     * Last sort picked: 0 featured, 1 distance, 3 advanced, 4 network. showMapView turns it back
     * into a sort_by value; 3, like any other unknown value, falls back to featured.
     */
    int mLastSortSelected = 0;
    /**
     * Set through sortByNetwork and by ProvidersHandler. While either flag is true, onResume skips
     * rewriting and reloading the page. The map flag is cleared again in onPageStarted.
     */
    private boolean mIsMyInsuranceInvoked = false;
    private boolean mIsMapViewInvoked = false;
    /**
     * Page kind set by determineResultingWebView: 0 physician results, 1 facility results, 2
     * providers_native_webkit pages, 3 sub-specialty pages, 4 physician results reached from a
     * mode 2 page, 5 advice lines. Name searches leave it unchanged.
     */
    int mSearchProvidersOrPhysiciansSearch = 0;

    /**
     * Result-type flags for emergency room, community health center and home health care results.
     * determineResultingWebView clears them except on facility and gov-funded detail pages, so a
     * detail page keeps the type of the list it came from.
     */
    boolean mIsER = false;
    private boolean mIsCommunityHC = false;
    private boolean mIsHHC = false;
    /**
     * Name-search marker. While it is set, makeERDefaultSortDistance returns URLs unchanged.
     */
    private boolean mSearchByNameInvoked = false;

    /**
     * Coordinates from geocoding the intent address, or from the URL's own lat and lng.
     * doesSpecialtyHaveSubSpecialties uses them when no Location was passed in.
     */
    private String mLatitude = "";
    private String mLongitude = "";

    AlertDialog.Builder legacopyBuilder = null;

    private boolean mIsAdvancedSearch = false;

    private final int MEMBERID_GROUPNUMBER_NOTSET = 0;
    private final int MEMBERID_GROUPNUMBER_SET = 2;

    /**
     * Count kept by setMemberIdGroupNumber: one for each non-empty member id and group number,
     * plus one more when both are set and the employer id is zero or less. So 2 means both are set
     * with a positive employer id, and 3 means both are set without one. isAccountSet accepts only
     * exactly 2.
     */
    int isMemberIdAndGroupNumberSet = MEMBERID_GROUPNUMBER_NOTSET;

    /**
     * Set when the disclaimer dialog opens. The next onResume skips its reload once and then
     * clears the flag, and the insurance receiver ignores broadcasts while it is set.
     */
    private boolean isLegalCopyDialogInvoked = false;

    /**
     * Sub-specialty state. Checked means the intent already said whether sub-specialties exist
     * (the subspecialtiesavail extra), so no request is needed. Avail holds that answer, or the
     * result of doesSpecialtyHaveSubSpecialties.
     */
    boolean mSubSpecialtiesAvail = false;
    boolean mSubSpecialtiesChecked = false;

    /**
     * True when the intent reported sub-specialties and the physician narrow network applies with
     * isAccountSet(). The advanced sort then uses sort_by=carematch, and onPageStarted shows the
     * contacting-provider text.
     */
    private boolean mAdvanceSearch = false;

    /**
     * Last specialty and category values parsed from a URL by the add...IfNotSet helpers and
     * doesSpecialtyHaveSubSpecialties. They persist between calls, so a URL without the parameter
     * keeps the previous value.
     */
    private String specialty = "";
    private String category = "";

    /**
     * Drops the reference to the steerage dialog when that dialog is dismissed, so the field never
     * points at a closed dialog.
     */
    private DialogInterface.OnDismissListener mNetworkSteerageAlertDialogDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mNetworkSteerageAlertDialog = null;
                }
            };

    /**
     * Registered in onResume only when mUrl is the saved-providers page, and unregistered in
     * onPause. Each DocumentServiceNewDocAction broadcast reloads the WebView's current URL so
     * that newly synced saves appear.
     */
    private BroadcastReceiver mProviderDocumentServiceReceiver =
            new ProvidersWebView.DocumentServiceReceiver(){

                @Override
                void updateUI() {

                    // getUrl is null before the first page loads, and nothing is reloaded in that
                    // case.
                    if(mWebView != null && mWebView.getUrl() != null) {

                        Log.v(TAG, " ---- mProviderDocumentServiceReceiver -> updateUI " + mWebView.getUrl());

                        mWebView.loadUrl(mWebView.getUrl());
                    }
                }
            };

    /**
     * Asynchronous answer to getCoBrandDataFromApi, which getAdminFlags starts when no saved
     * co-brand data exists. It makes the same assignments as getAdminFlags but does not reload the
     * page, so the new flags affect only later decisions.
     */
    NarrowNetworkHelper.NarrowNetworHelperListener mNarrowNetworkListener =
            new NarrowNetworkHelper.NarrowNetworHelperListener() {

                @Override
                public void onNewNetworkCoBrandDataObtained(NarrowNetworkCoBrandData coBrandData) {
                    if (coBrandData != null && medical_category != -1) {
                        admin_narrow_network = coBrandData.isNarrowNetwork();
                        if (admin_narrow_network) {
                            admin_disclaimerLinkText = coBrandData.getDisclaimerLinkText(medical_category);
                            admin_disclaimerBodyText = coBrandData.getDisclaimerBodyText(medical_category);
                            admin_narrow_network_physicians = coBrandData.isNarrowNetworkCategoryEnabled(medical_category);
                            admin_narrow_network_facilities = coBrandData.isNarrowNetworkCategoryEnabled(medical_category);
                            collect_member_id_group_number = coBrandData.isCollectingMemberIdGroupNumber();
                        }
                    }
                }
            };


    /**
     * True when the narrow network applies to the current page kind and the member data
     * requirements are met. The physician flag covers modes 0, 3 and 4. The facility flag covers
     * modes 1 and 2, or any URL with medical_facility_categories. In addition,
     * isMemberIdAndGroupNumberSet must be exactly 2, or member data must not be collected.
     * Example: narrow network on, mode 1, facility flag on and collection off gives true.
     */
    public boolean isAccountSet() {
        return (admin_narrow_network && ((admin_narrow_network_physicians &&
                (mSearchProvidersOrPhysiciansSearch == 0 || mSearchProvidersOrPhysiciansSearch == 4 || mSearchProvidersOrPhysiciansSearch == 3))
                || (admin_narrow_network_facilities &&	(mSearchProvidersOrPhysiciansSearch == 1 || mSearchProvidersOrPhysiciansSearch == 2))
                || (admin_narrow_network_facilities && mUrl.contains("medical_facility_categories")))
                && (isMemberIdAndGroupNumberSet == MEMBERID_GROUPNUMBER_SET || !collect_member_id_group_number));
    }

    /**
     * Same page-kind test as isAccountSet, without the URL clause or the member data check. It can
     * therefore be true while isAccountSet is false, for example when member data is collected but
     * missing.
     */
    public boolean isNarrowNetworkEnabled() {
        return ((admin_narrow_network
                && ((admin_narrow_network_physicians && (mSearchProvidersOrPhysiciansSearch == 0 || mSearchProvidersOrPhysiciansSearch == 4 || mSearchProvidersOrPhysiciansSearch == 3))
                || (admin_narrow_network_facilities && (mSearchProvidersOrPhysiciansSearch == 1 || mSearchProvidersOrPhysiciansSearch == 2)))));
    }

    /**
     * Asks for a ZIP code in a dialog and posts it as search[client_query] to the home health list
     * page, instead of loading a category URL. matches() tests the whole input, so only exactly
     * five digits pass. "12345" is posted; "1234" or "12345-6789" shows the error toast and leaves
     * the dialog open.
     */
    private void homeHealth() {


        captureData("find_a_provider", (long) (0), "home_health", "");
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.homehealth_zip);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setTitle(getString(R.string.home_health_care_zip_code));
        dialog.show();


        Button ok = (Button) dialog.findViewById(R.id.ok_btn);
        final EditText et = (EditText) dialog.findViewById(R.id.zip_text);

        // Keeps the soft keyboard in step with the field's focus while the dialog is shown.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                else
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                captureData("find_a_provider", (long) (0), "home_health_zip", "");

                //checks to make sure your string is 5 digits
                String zipTxt = et.getText().toString();
                Pattern zipCheck = Pattern.compile("[0-9]{5}");
                Matcher zipMatcher = zipCheck.matcher(zipTxt);

                if (zipMatcher == null || !zipMatcher.matches()) {
                    Toast.makeText(ProvidersWebView.this, getString(R.string.zip_code_apt_err), Toast.LENGTH_SHORT).show();
                    return;
                }

                String postStr = "search[client_query]=".concat(zipTxt);
                // mUrl becomes the list page, so later rewrites and sorts start from it rather
                // than from the earlier category URL.
                mUrl = String.format("%s%s", "https://www.care-portal.example", "/list_home_health_zipcode");//last part of url can't have category-slugs in it.
                mWebView.postUrl(mUrl, EncodingUtils.getBytes(postStr, "BASE64"));
                Log.v("String:",mUrl);

                dialog.dismiss();


            }
        });
        Button cancel = (Button) dialog.findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }

    /**
     * Hides the disclaimer button, then shows it with the co-brand link text only when that text
     * is non-empty, the narrow network is on, and the URL is a physician list or detail page or a
     * carematch sort. Hiding first means a page that fails these tests never keeps the button from
     * an earlier page.
     */
    final void setAetnaLegalLinkVisibility(String url) {
        this.findViewById(R.id.innetworklegal).setVisibility(View.GONE);
        if (admin_disclaimerLinkText != null && !admin_disclaimerLinkText.isEmpty()) {
            if (admin_narrow_network) {
                if (url.contains("/api/v1/medical_providers.native_webkit") || url.contains("/api/v1/physician")
                        || url.contains("sort_by=carematch")) {
                    Button btn;

                    btn = (Button) this.findViewById(R.id.innetworklegal);
                    btn.setText(admin_disclaimerLinkText);

                    btn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Finishes what was waiting for a login: first a pending save or unsave recorded by the
     * JavaScript bridge, then the loading overlay requested by inNetworkRelatedMethod. The overlay
     * views must already exist from setupProgressBarDialog.
     */
    @Override
    public void onAccountLogin(TalriliaUser talriLiaUser, Map<String, String>
            headers, CookieStore cookies) {
        super.onAccountLogin(talriLiaUser, headers, cookies);

        if(mSaveOrUnsaveAfterLogin){
            if(mBoolSaveOrUnsaveAction)
                saveAction();
            else
                unsaveAction();
        }

        if (mShowProgressBarAfterLogin) {
            mShowProgressBarAfterLogin = false;
            setTextProgressBarDialog(JUST_LOADING);
            setProgressBarVisible(View.VISIBLE);
        }
    }

    /**
     * Logs the save and opens ProviderSavedDetail for mIdToBeSavedOrUnsaved. That screen returns
     * with PROVIDER_SAVE_REQUEST_CODE, and onActivityResult then reloads the WebView.
     * mDocTypeToSaveOrUnsave must be set beforehand, as the bridge methods do.
     */
    protected void saveAction() {

        TalriliaHelper.logClickstreamEvent(getContentResolver(), mSessionId, mClickStreamLabelPhysicianOrFacility, mIdToBeSavedOrUnsaved, "saved", "");

        MyTalriliaDocument.DOCUMENT_TYPE mDocType=mDocTypeToSaveOrUnsave;

        Intent intent = new Intent(this, ProviderSavedDetail.class);
        intent.putExtra("documentType", mDocType.toString());
        intent.putExtra("itemId", this.mIdToBeSavedOrUnsaved);
        startActivityForResult(intent, PROVIDER_SAVE_REQUEST_CODE);

    }

    /**
     * Reads the member's saved items of mDocTypeToSaveOrUnsave asynchronously. The first item
     * whose id equals mIdToBeSavedOrUnsaved is flagged as deleted, and MyTalriliaDocumentService
     * is started with a QUERY command and the type ordinal, id and item key. If no item matches,
     * nothing is changed or sent.
     */
    protected void unsaveAction() {

        TalriliaHelper.logClickstreamEvent(getContentResolver(), mSessionId, mClickStreamLabelPhysicianOrFacility, mIdToBeSavedOrUnsaved, "unsaved", "");

        final DocumentDatabase dd = new DocumentDatabase(this);
        String id = AuthCore.getInstance().getMemberId();
        if (familyMemberid == null) {
            familyMemberid = "0";
        }
        dd.getSavedDataItemsAsync(id, this.mDocTypeToSaveOrUnsave, new MyTalriliaDataItem.MyTalriliaDataItemListener() {

            @Override
            public void onNoKey1() {
            }

            @Override
            public void onDocumentsRead(List<MyTalriliaDataItem> items) {
                // Each data item class has its own id and key getters, so the type is checked
                // before reading them. Items of any other type keep id 0 and a null key.
                for (MyTalriliaDataItem item : items) {
                    long itemId = 0;
                    String recId = null;
                    if (item instanceof MedicationDataItem) {
                        itemId = ((MedicationDataItem) item).getId();
                        recId = ((MedicationDataItem) item).getItemKey();
                    } else if (item instanceof AllergyDataItem) {
                        itemId = ((AllergyDataItem) item).getId();
                        recId = ((AllergyDataItem) item).getItemKey();
                    } else if (item instanceof FacilityDataItem) {
                        itemId = ((FacilityDataItem) item).getId();
                        recId = ((FacilityDataItem) item).getItemKey();
                    } else if (item instanceof PhysicianDataItem) {
                        itemId = ((PhysicianDataItem) item).getId();
                        recId = ((PhysicianDataItem) item).getItemKey();
                    }
                    if (itemId == mIdToBeSavedOrUnsaved) {
                        // Remove locally (flagged as deleted), then sync so the server hears of it.
                        dd.flagDataItemAsDeleted(mDocTypeToSaveOrUnsave, item, id, null);
                        Intent intent = new Intent(ProvidersWebView.this, MyTalriliaDocumentService.class);
                        intent.putExtra("command", MyTalriliaDocumentService.QUERY);
                        intent.putExtra("type", mDocTypeToSaveOrUnsave.ordinal());
                        intent.putExtra("itemId", itemId);
                        intent.putExtra("recId", recId);
                        startService(intent);

                        // An id names a single item, so the search stops at the first match.
                        break;
                    }
                }
            }
        });

    }


    /**
     * Sets medical_category from the URL with substring tests, and the order of the tests is what
     * makes the codes right. 12, 13 and 14 are checked before 1 because
     * "medical_facility_categories=1" is also a prefix of those two-digit values. Example: a URL
     * with medical_facility_categories=12 gives 12, while =1 followed by & gives 1. Category 7 is
     * refined by its sub-category parameter into 8 through 11.
     */
    private void resolveCategory(String url) {

        if (url.contains("medical_facility_categories=")) {
            if (url.contains("medical_facility_categories=12")) {
                medical_category = 12;
            }
            else if (url.contains("medical_facility_categories=13")) {
                medical_category = 13;
            }
            else if (url.contains("medical_facility_categories=14")) {
                medical_category = 14;
            }
            else if (url.contains("medical_facility_categories=1")) {
                medical_category = 1;
            }
            else if (url.contains("medical_facility_categories=2")) {
                medical_category = 2;
            }
            else if (url.contains("medical_facility_categories=3")) {
                medical_category = 3;
            }
            else if (url.contains("medical_facility_categories=5")) {
                medical_category = 5;
            }
            else if (url.contains("medical_facility_categories=6")) {
                medical_category = 6;
            }else if (url.contains("medical_facility_categories=7")) {
                if(url.contains("medical_facility_sub_categories=8")) {
                    medical_category = 8;
                } else if(url.contains("medical_facility_sub_categories=9")) {
                    medical_category = 9;
                } else if(url.contains("medical_facility_sub_categories=10")) {
                    medical_category = 10;
                } else if(url.contains("medical_facility_sub_categories=11")) {
                    medical_category = 11;
                } else
                    medical_category = 7;
            }
        } else if (url.contains("specialties")) {
            medical_category = 4;
        } else if (url.contains("search_by_name") || url.contains("name=")) {
            // -1 marks a name search. getAdminFlags and the co-brand listener skip their updates
            // while it is set.
            medical_category = -1;
        } else {
            // URLs that use the categories[] or category_slugs forms are mapped here.
            // categories[]=6 may also arrive percent-encoded as categories%5B%5D=6.
            if (url.contains(HOME_HEALTH_CENTERS)) {
                medical_category = 12;
            }
            else if (url.contains("categories%5B%5D=6") || url.contains("categories[]=6")) {
                medical_category = 6;
            } else if(url.contains(OUTPATIENT_CLINICS)) {
                if(url.contains("categories[]=8")) {
                    medical_category = 8;
                } else if(url.contains("categories[]=9")) {
                    medical_category = 9;
                } else if(url.contains("categories[]=10")) {
                    medical_category = 10;
                } else if(url.contains("categories[]=11")) {
                    medical_category = 11;
                } else
                    medical_category = 7;
            } else {
                int startIdx = url.indexOf("medical_facility_categories=");
                if (startIdx != -1) {
                    int endIdx = startIdx + "medical_facility_categories=".length() + 2;
                    String catStr = url.substring(startIdx + "medical_facility_categories=".length(), endIdx);
                    medical_category = new Integer(catStr).intValue();
                }
            }
        }

    }

    /**
     * Sets the title to doctors or facilities, and makes sure mUrl carries exactly one
     * search_model parameter. It runs only when the intent has extras, and it leaves sub-specialty
     * and providers_native_webkit URLs unchanged.
     */
    private void setSearchModelToPhysiciansOrFacilities() {

        TextView titleTextView = (TextView) findViewById(R.id.custom_title_left);
        mTitle = titleTextView;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            extras.getString("physicians");

            //logic to prevent search_model entries from accumulating
            //Now search_model either appears at the end of the Url, or
            //in between...namely followed by a &.
            //Therefore if this is back or forward, it gets rid of
            //the previous entry.

            String searchModel;

            // Together the two halves of this test mean that mUrl has no
            // medical_facility_categories. Such URLs are still treated as facility searches when
            // they carry a categories 6 value, the home health slug or any medical_facility text.
            if ((!mUrl.contains("/search/providers?") && !mUrl.contains("medical_facility_categories"))
                    || (mUrl.contains("/search/providers?") && !mUrl.contains("medical_facility_categories"))) {
                if (mUrl.contains("categories%5B%5D=6") || mUrl.contains("categories[]=6")
                        || mUrl.contains(HOME_HEALTH_CENTERS) || mUrl.contains("medical_facility")) {
                    searchModel = "medical_facilities";
                    titleTextView.setText(getString(R.string.facilities_label));
                } else {
                    searchModel = "physicians";
                    titleTextView.setText(getString(R.string.doctors_label));
                }
            } else if (mUrl.contains("medical_specialty=")) {
                searchModel = "physicians";
                titleTextView.setText(getString(R.string.doctors_label));
            } else {
                searchModel = "medical_facilities";
                titleTextView.setText(getString(R.string.facilities_label));
            }

            // An existing search_model value is replaced in place and the parameters after it are
            // kept, so repeated back and forward navigation cannot pile up entries; otherwise the
            // parameter is appended. Example: "...&search_model=physicians&page=2" with model
            // medical_facilities becomes "...&search_model=medical_facilities&page=2".
            if (!(mUrl.contains(SEARCH_SUBSPECIALTY_STRING) || mUrl.contains(SEARCH_PROVIDERS_NATIVE_STRING))) {
                if (mUrl.contains("&search_model=")) {
                    int idx = mUrl.indexOf("&search_model=");
                    String modifiedUrl = mUrl.substring(0, idx);
                    modifiedUrl = modifiedUrl.concat(String.format("%s%s", "&search_model=", searchModel));
                    String tailString = modifiedUrl.substring(mUrl.indexOf("&", idx));


                    if (!tailString.contains("&search_model=")) {
                        mUrl = modifiedUrl.concat(tailString);
                    } else {
                        int pos = mUrl.indexOf("&", idx + "&search_model=".length());
                        if (pos != -1) {
                            modifiedUrl = modifiedUrl.concat(mUrl.substring(pos));
                        }
                        mUrl = modifiedUrl;
                    }

                } else {
                    mUrl = mUrl.concat(String.format("%s%s", "&search_model=", searchModel));
                }
            }
        }
    }

    /**
     * Books using the digits after the last slash of the link; for example, a link ending in
     * "/987" passes 987 as appointment_book_id. Non-numeric text there makes Long.parseLong throw
     * NumberFormatException.
     */
    public void launchBookAppointment(String str) {
        //launch book appointment activity
        String idStr = str.substring(str.lastIndexOf("/") + 1);
        long appTime = Long.parseLong(idStr);
        Intent intent = new Intent(this, AppointmentActivity.class);
        intent.putExtra("appointment_book_id", appTime);
        startActivity(intent);
    }

    /**
     * Builds the WebView and the starting state but loads nothing. onResume does the first load,
     * because shouldRefresh is set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        familyMemberid = AuthCore.getInstance().getMemberId();
        if (familyMemberid == null) {
            familyMemberid = "0";
        }

        // Runs before any URL is read, so medical_category still has its default of 4 when cached
        // co-brand data is applied.
        getAdminFlags();
        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.providers_webview);


        // Fills memberId, groupNumber and isMemberIdAndGroupNumberSet from the saved insurance
        // record before any network decision reads them.
        setMemberIdGroupNumber();
        shouldRefresh = true;

        // A restored session id takes precedence over the one in the intent.
        if (savedInstanceState != null) {
            mSessionId = savedInstanceState.getString("sessionId");
        }

        if (mSessionId == null) {
            Bundle extras = getIntent().getExtras();
            mSessionId = (extras != null) ? extras.getString("sessionId") : null;
        }

        //------------------MAP----------------------//

        Bundle extras = getIntent().getExtras();
        // Missing extras are replaced with an empty bundle, so the reads below return null instead
        // of failing.
        if (extras == null) {
            extras = new Bundle();
        }

        location = (Location) extras.getParcelable("location");
        if (extras != null) {
            address = extras.getString("address");
        }

        //------------------MAP----------------------//

        mWebView = (WebView) findViewById(R.id.web_view);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Pages reach the activity for save, unsave and position calls through this bridge object.
        // Custom link schemes are handled separately by MyWebViewClient.
        mWebView.addJavascriptInterface(new WebViewJavascriptInterface(this, mSessionId), JAVASCRIPT_INTERFACE);
        mWebView.setWebViewClient(new MyWebViewClient());

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The URL comes from saved state first, then from the intent's url extra, and ends as the
        // empty string when neither has one; onResume then shows the page-unavailable toast.
        if (savedInstanceState != null) {
            mUrl = savedInstanceState.getString("url");
        } else {
            mUrl = "";
        }

        if ((mUrl == null) || mUrl.equals("")) {
            if (extras != null) {
                mUrl = extras.getString("url", "");
            } else {
                mUrl = "";
            }
        }

        if (mUrl.contains(NonDbConstants.url.SAVED_PROVIDERS_URL)) {
            isSavedProvidersUrl = true;
        }

        // The advanced_search extra decides whether onResume calls fixAdvancedSearch after
        // building the URL.
        if (extras != null && extras.containsKey("advanced_search")) {
            this.mIsAdvancedSearch = extras.getBoolean("advanced_search");
        } else {
            this.mIsAdvancedSearch = false;
        }

        // Any sort in the incoming URL is dropped here so that onResume can choose the default
        // sort itself.
        mUrl = clearSortByPortionFromUrl(mUrl);

        // Turn off bitmap draw caching on WebViews that support it.
        try {
            // Calls setIsCacheDrawBitmap(false) through reflection when this WebView class has
            // that method. When it does not, NoSuchMethodException is caught and the settings stay
            // as they are.
            Method method = mWebView.getClass().getMethod("setIsCacheDrawBitmap", new Class[]{boolean.class});
            if (method != null) {
                method.invoke(mWebView, new Object[]{Boolean.FALSE});
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            }
        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }

        mHandlerToShowDialogOffUIThread = new Handler();
    }

    /**
     * Re-reads member data, the category and the admin flags. Then, when shouldRefresh is set and
     * this resume was not caused by the disclaimer dialog, it rewrites mUrl and loads it. The
     * rewrite adds insurance, device id, coordinates, search model, default sort, family member id
     * and specialty parameters in that order, and may switch the endpoint for network-sorted
     * results.
     */
    @Override
    public void onResume() {

        super.onResume();

        familyMemberid = AuthCore.getInstance().getMemberId();
        if (familyMemberid == null) {
            familyMemberid = "0";
        }
        setMemberIdGroupNumber();
        // The category must be known before getAdminFlags runs, because that method reads the
        // co-brand texts and flags for medical_category.
        resolveCategory(mUrl);
        getAdminFlags(); //check if if you need the menu values, if they are not already saved


        if (shouldRefresh && !isLegalCopyDialogInvoked) {

            mIsFirstTime = true;

            setupProgressBarDialog();

            mSortOptions = (Button) findViewById(R.id.sort_options_btn);
            mMapOption = (Button) findViewById(R.id.map_option_btn);

            // A visible overlay left from an earlier page is hidden, so the load below starts with
            // the overlay in a known state.
            if (mProgressBarVisible == View.VISIBLE) {
                setProgressBarVisible(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(mUrl)) {
                Uri provUri = Uri.parse(mUrl);
                Uri.Builder uriBuilder = provUri.buildUpon();

                // appendInsuranceInfo and appendDeviceId add their parameters to the builder, and
                // these only take effect where uriBuilder.build() is used below.
                TalriliaHelper.appendInsuranceInfo(uriBuilder, this);
                TalriliaHelper.appendDeviceId(uriBuilder, this);

                // Add latitude and longitude for the entered address
                if (address != null && !TextUtils.isEmpty(address)) {
                    if (provUri.getQueryParameter("lat") == null) {
                        try {
                            WebServiceClient wsClient = null;
                            String url = String.format("%1s%2s", NonDbConstants.url.ADDRESS_TO_LOCATION, URLEncoder.encode(address));
                            wsClient = new WebServiceClient(url);
                            wsClient.execute(WebServiceClient.RequestMethod.GET);
                            JSONObject addressObj = new JSONObject(wsClient.getResponse());
                            String latitude = addressObj.optString("lat", "");
                            String longitude = addressObj.optString("lng", "");
                            uriBuilder.appendQueryParameter("lat", latitude);
                            uriBuilder.appendQueryParameter("lng", longitude);
                            mLatitude = latitude;
                            mLongitude = longitude;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            finish();
                        }

                    } else {
                        mLatitude = provUri.getQueryParameter("lat");
                        mLongitude = provUri.getQueryParameter("lng");
                    }
                }

                // When returning from the insurance screen or the map, the page is left as it was.
                // The early return below also skips registering the saved-providers receiver and
                // the sub-specialty refresh.
                if (!mIsMyInsuranceInvoked && !mIsMapViewInvoked) {
                    setSearchModelToPhysiciansOrFacilities();
                    if (!(mUrl.contains("search_by_name") || mUrl.contains("name="))) {
                        if (mUrl.contains("categories%5B%5D=6") || mUrl.contains("categories[]=6")) {
                            mIsCommunityHC = true;
                        } else if (mUrl.contains(HOME_HEALTH_CENTERS)) {
                            mIsHHC = true;
                        }
                    } else {
                        mSearchByNameInvoked = true;
                    }

                    // makeERDefaultSortDistance works on the builder's URL, which includes the
                    // insurance, device and coordinate parameters. setFamilyMemberIdIfNotSet reads
                    // mUrl, so it has to come after this assignment.
                    mUrl = makeERDefaultSortDistance(uriBuilder.build().toString());
                    mUrl = setFamilyMemberIdIfNotSet();

                    // When network sorting applies and the account is set, non-ER results default
                    // to the network sort. Any existing sort and the -1 insurance parameters are
                    // removed, and addSortByNetworkToUrl adds the sort, the family member and the
                    // carrier.
                    if (isNarrowNetworkEnabled() && isAccountSet()) {
                        if (mIsER == false)
                        {
                            mUrl = clearSortByPortionFromUrl(mUrl);
                            mLastSortSelected = 4; /// variable = 4 -> sort by network
                            //first check if url already contains "sort_by=network"
                            if (!mUrl.contains(NETWORK_SORT)) {
                                String networkUrl = addSortByNetworkToUrl(clearInsurancePlanPortionFromUrl(clearInsurancePortionFromUrl(mUrl)));
                                // Physician (categories[]=4) and community health center searches
                                // on the generic providers page move to the physician API endpoint
                                // and lose the format parameter. Example:
                                // "/search/providers?format=native_webkit&categories[]=4" becomes
                                // "/api/v1/medical_providers.native_webkit?&categories[]=4".
                                // Community health centers also get mirrored category parameters
                                // and a featured sort.
                                if ((networkUrl.contains("&categories[]=4") || mIsCommunityHC) && networkUrl.contains("/search/providers?format=native_webkit")) {
                                    networkUrl = networkUrl.replace("/search/providers", SEARCH_PHYSICIANS_STRING);
                                    networkUrl = networkUrl.replace("format=native_webkit", "");
                                    if (mIsCommunityHC) {
                                        networkUrl = addMedicalCategoryIfNotSet(networkUrl);
                                        networkUrl = clearSortByPortionFromUrl(networkUrl);
                                        networkUrl = networkUrl.concat("&sort_by=featured");
                                    }
                                } else
                                {
                                    // Home health searches swap the category slug for
                                    // medical_facility_categories=12 and move to the medical
                                    // providers endpoint.
                                    if (mIsHHC && networkUrl.contains("category_slugs[]=home-health-care")){
                                        networkUrl = networkUrl.replace("&category_slugs[]=home-health-care", "");
                                        networkUrl = networkUrl.concat("&medical_facility_categories=12");

                                        if (networkUrl.contains("/search/providers")) {
                                            networkUrl = networkUrl.replace("/search/providers", "/api/v1/medical_providers.native_webkit");
                                        }
                                        if (networkUrl.contains("format=native_webkit")) {
                                            networkUrl = networkUrl.replace("format=native_webkit", "");
                                        }
                                    }
                                }
                                mUrl = networkUrl;

                            }
                        }
                    } else if (mIsCommunityHC) {
                        // Without the network sort, community health centers get the same endpoint
                        // move. An existing sort is kept; otherwise featured is used.
                        if(mUrl.contains("/search/providers?format=native_webkit")){
                            mUrl = mUrl.replace("/search/providers", SEARCH_PHYSICIANS_STRING);
                            mUrl = mUrl.replace("format=native_webkit", "");
                            mUrl = addMedicalCategoryIfNotSet(mUrl);
                            if (!mUrl.contains("sort_by="))
                                mUrl = mUrl.concat("&sort_by=featured");
                        }
                    } else if(mIsHHC){
                        // The same home health rewrite as above, without the network sort.
                        if (mUrl.contains(HOME_HEALTH_CENTERS)) {
                            mUrl = mUrl.replace("&category_slugs[]=home-health-care", "");
                            mUrl = mUrl.concat("&medical_facility_categories=12");

                            if (mUrl.contains("/search/providers")) {
                                mUrl = mUrl.replace("/search/providers", "/api/v1/medical_providers.native_webkit");
                            }
                            if (mUrl.contains("format=native_webkit")) {
                                mUrl = mUrl.replace("format=native_webkit", "");
                            }
                        }
                    }

                    // Mirrors medical_specialty and specialties into each other; this call also
                    // assigns mUrl itself.
                    mUrl = addMedicalSpecialtyIfNotSet(mUrl);
                    // fixAdvancedSearch changes only physician API URLs.
                    if(mIsAdvancedSearch){
                        fixAdvancedSearch();
                    }
                    mWebView.loadUrl(mUrl);
                } else {
                    isLegalCopyDialogInvoked = false;
                    return;
                }
            } else {
                Toast.makeText(ProvidersWebView.this, getString(R.string.page_unavailable), Toast.LENGTH_SHORT).show();

            }

            this.mWebView.getSettings().setBuiltInZoomControls(true);
        }

        isLegalCopyDialogInvoked = false;

        // Only the saved-providers page listens for new documents. onPause unregisters the
        // receiver and ignores the error when it was never registered.
        if( mUrl != null && mUrl.contains(NonDbConstants.url.SAVED_PROVIDERS_URL)) {
            registerReceiver(mProviderDocumentServiceReceiver, new IntentFilter("DocumentServiceNewDocAction"));
        }

        mAdvanceSearch = false;
        mSubSpecialtiesAvail = false;
        mSubSpecialtiesChecked = false;

        // Each resume recomputes the advanced and sub-specialty state from the intent. A
        // subspecialtiesavail extra answers the question directly and marks it as checked, so
        // doesSpecialtyHaveSubSpecialties below makes no request.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("subspecialtiesavail")) {
            mSubSpecialtiesAvail = extras.getBoolean("subspecialtiesavail", false);
            mSubSpecialtiesChecked = true;
            if (admin_narrow_network) {
                if (admin_narrow_network_physicians &&
                        (mSearchProvidersOrPhysiciansSearch == 0 || mSearchProvidersOrPhysiciansSearch == 4 ||
                                mSearchProvidersOrPhysiciansSearch == 3)) {
                    if(isAccountSet())
                        mAdvanceSearch = true;
                }
            }
        }

        doesSpecialtyHaveSubSpecialties();

    }

    /**
     * Turns a physician API URL into the carematch search endpoint with sub-specialty redirects
     * off and sort_by=carematch; any other URL is left alone. Example:
     * ".../medical_providers.native_webkit?x=1&sort_by=featured" becomes
     * ".../carematch/search.native_webkit?x=1&sub_specialty_redirect=false&sort_by=carematch".
     */
    public void fixAdvancedSearch() {
        String str = mUrl;
        if(str.contains(SEARCH_PHYSICIANS_STRING))
            mUrl = str.replace("medical_providers.native_webkit", "carematch/search.native_webkit");
        else
            return;
        mUrl = clearSortByPortionFromUrl(mUrl);
        mUrl = mUrl.concat("&sub_specialty_redirect=false&sort_by=carematch");
    }

    /**
     * Unregisters both receivers. unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, which happens whenever onResume or inNetworkRelatedMethod
     * did not register it, so that exception is ignored.
     */
    @Override
    public void onPause() {

        super.onPause();

        try {
            unregisterReceiver(mProviderDocumentServiceReceiver);
        } catch (IllegalArgumentException e) {
            // Ignore exception.
        }

        try {
            unregisterReceiver(mInsuranceDocumentServiceReceiver);
        } catch (IllegalArgumentException e) {
            // Ignore exception.
        }

    }

    /**
     * Adds the category in the other parameter form the pages use. A URL with
     * medical_facility_categories=7 and no categories[]= gets "&categories=7" appended. A URL with
     * categories[]=6 and no medical_facility_categories= gets "&medical_facility_categories=6".
     * The value runs to the next & or to the end of the URL. The last value read is also kept in
     * the category field.
     */
    private String addMedicalCategoryIfNotSet(String url) {
        int startIndexOfCategory = -1;
        startIndexOfCategory = url.indexOf("medical_facility_categories=");
        if (startIndexOfCategory != -1 && !url.contains("categories[]=")) {
            int nextParamIndex = url.indexOf("&", startIndexOfCategory);
            int endIndexOfCategory = (nextParamIndex == -1) ? url.length() : nextParamIndex;
            category = url.substring(startIndexOfCategory + "medical_facility_categories=".length(), endIndexOfCategory);
            url = url.concat("&categories=" + category);
        }
        startIndexOfCategory = -1;
        startIndexOfCategory = url.indexOf("categories[]=");
        if (startIndexOfCategory != -1 && !url.contains("medical_facility_categories=")) {
            int nextParamIndex = url.indexOf("&", startIndexOfCategory);
            int endIndexOfCategory = (nextParamIndex == -1) ? url.length() : nextParamIndex;
            category = url.substring(startIndexOfCategory + "categories[]=".length(), endIndexOfCategory);
            startIndexOfCategory = startIndexOfCategory + "categories[]=".length();
            url = url.concat("&medical_facility_categories=" + url.substring(startIndexOfCategory, endIndexOfCategory));
        }
        return url;
    }

    /**
     * Mirrors the specialty between its two parameters. "...&medical_specialty=37" without
     * specialties= gets "&specialties=37", and "...&specialties=37" without medical_specialty=
     * gets "&medical_specialty=37". The parsed value is kept in specialty, and the result is
     * assigned to mUrl whatever string was passed in.
     */
    final String addMedicalSpecialtyIfNotSet(String url) {
        int startIndexOfSpecialty = -1;
        startIndexOfSpecialty = url.indexOf("medical_specialty=");
        if (startIndexOfSpecialty != -1 && !url.contains("specialties=")) {
            int nextParamIndex = url.indexOf("&", startIndexOfSpecialty);
            int endIndexOfSpecialty = (nextParamIndex == -1) ? url.length() : nextParamIndex;
            specialty = url.substring(startIndexOfSpecialty + "medical_specialty=".length(), endIndexOfSpecialty);
            url = url.concat("&specialties=" + specialty);
        }
        startIndexOfSpecialty = -1;
        startIndexOfSpecialty = url.indexOf("specialties=");
        if (startIndexOfSpecialty != -1 && !url.contains("medical_specialty=")) {
            int nextParamIndex = url.indexOf("&", startIndexOfSpecialty);
            int endIndexOfSpecialty = (nextParamIndex == -1) ? url.length() : nextParamIndex;
            specialty = url.substring(startIndexOfSpecialty + "specialties=".length(), endIndexOfSpecialty);
            startIndexOfSpecialty = startIndexOfSpecialty + "specialties=".length();
            url = url.concat("&medical_specialty=" + url.substring(startIndexOfSpecialty, endIndexOfSpecialty));
        }

        mUrl = url;
        return url;
    }


    /**
     * Unless the intent already answered the question, asks the sub-specialty JSON endpoint about
     * the URL's specialty near the device Location, or near mLatitude and mLongitude when no
     * Location was passed. The reply arrives later on a callback. A specialties array with more
     * than one entry sets mSubSpecialtiesAvail; errors and shorter arrays leave it unchanged.
     * Nothing is requested without a specialty or without coordinates.
     */
    private void doesSpecialtyHaveSubSpecialties() {

        if (!mSubSpecialtiesChecked) {

            String url = mUrl;
            int startIndexOfSpecialty = -1;
            startIndexOfSpecialty = url.indexOf("specialties=");
            if (startIndexOfSpecialty != -1) {
                int nextParamIndex = url.indexOf("&", startIndexOfSpecialty);
                int endIndexOfSpecialty = (nextParamIndex == -1) ? url.length() : nextParamIndex;
                specialty = url.substring(startIndexOfSpecialty + "specialties=".length(), endIndexOfSpecialty);
            }

            if (specialty.equalsIgnoreCase("") || (location == null && mLatitude.compareTo("") == 0)) {
                return;
            }

            String UrlStr = String.format("%s%s%s", "https://www.care-portal.example", "/search/sub_specialty.json?categories[]=4&medical_specialty=", specialty);

            if (location != null) {
                UrlStr = UrlStr.concat(String.format("&lat=%s&lng=%s", location.getLatitude(), location.getLongitude()));
            }
            // Unable to get the current location.
            else {
                UrlStr = UrlStr.concat(String.format("&lat=%s&lng=%s", mLatitude, mLongitude));
            }

            RemoteUtil.getJsonFromUrl(UrlStr,
                    new RemoteUtil.JsonListener() {

                        @Override
                        public void onRemoteException(Exception e) {
                        }

                        @Override
                        public void onDecodeJson(String jsonUrl, JSONObject jsonObject, int status, String body) {
                            if (jsonObject != null) {
                                try {
                                    String specialties = jsonObject.optString("specialties");
                                    if (specialties != null && specialties.length() > 0) {
                                        JSONArray specialtiesJsonArray = new JSONArray(specialties);
                                        if (specialtiesJsonArray != null) {
                                            if (specialtiesJsonArray.length() > 1) {
                                                mSubSpecialtiesAvail = true;
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Undoes the changes made by showMapView: removes the first &content=value pair, keeping what
     * follows, and turns .json back into .native_webkit. Example: "a.json?x=1&content=map&y=2"
     * becomes "a.native_webkit?x=1&y=2". When content is the last parameter, everything from it
     * onward is dropped.
     */
    final String clearMapPortionFromUrl(String url) {
        if (url.contains("&content=")) {
            int index = url.indexOf("&content=");
            String modifiedUrl = url.substring(0, index);
            int secondPos = url.indexOf("&", index);
            if (secondPos != -1) {
                int thirdPos = url.indexOf("&", index + "&content=".length());
                if (thirdPos != -1) {
                    modifiedUrl = modifiedUrl.concat(url.substring(thirdPos));
                }
            }
            url = modifiedUrl;
        }
        if (url.contains(".json")) {
            url = url.replace(".json", ".native_webkit");
        }
        return url;
    }

    /**
     * Removes insurance_carrier_id=-1 together with the & after it; for example,
     * "a?x=1&insurance_carrier_id=-1&y=2" becomes "a?x=1&y=2". When it is the last parameter, only
     * the text before it remains.
     */
    final String clearInsurancePortionFromUrl(String url)
    {
        if (url.contains("insurance_carrier_id=-1")) {
            String str = "insurance_carrier_id=-1";
            int index = url.indexOf(str);
            String modifiedUrl = url.substring(0, index);
            int secondPos = url.indexOf("&", index);
            if (secondPos != -1) {
                String tailString = url.substring(secondPos + 1);
                if (tailString.length() > 0) {
                    modifiedUrl = modifiedUrl.concat(tailString);
                }
            }
            url = modifiedUrl;
        }
        return url;
    }

    /**
     * The same removal, for insurance_carrier_plan_id=-1.
     */
    final String clearInsurancePlanPortionFromUrl(String url)
    {
        if (url.contains("insurance_carrier_plan_id=-1")) {
            String str = "insurance_carrier_plan_id=-1";
            int index = url.indexOf(str);
            String modifiedUrl = url.substring(0, index);
            int secondPos = url.indexOf("&", index);
            if (secondPos != -1) {
                String tailString = url.substring(secondPos + 1);
                if (tailString.length() > 0) {
                    modifiedUrl = modifiedUrl.concat(tailString);
                }
            }
            url = modifiedUrl;
        }
        return url;
    }


    /**
     * Removes the first &sort_by=value pair and keeps everything from the next & onward. Example:
     * "a?x=1&sort_by=network&page=2" becomes "a?x=1&page=2", and a sort at the end is cut off.
     * Each call removes one pair, and a sort_by that directly follows ? is not matched.
     */
    final String clearSortByPortionFromUrl(String url) {
        if (url.contains("&sort_by=")) {
            int index = url.indexOf("&sort_by=");
            String modifiedUrl = url.substring(0, index);
            int secondPos = url.indexOf("&", index);
            if (secondPos != -1) {
                if (url.substring(secondPos).contains("&sort_by=")) {
                    int thirdPos = url.indexOf("&", index + "&sort_by=".length());
                    if (thirdPos != -1) {
                        modifiedUrl = modifiedUrl.concat(url.substring(thirdPos));
                    }
                }
            }
            url = modifiedUrl;
        }
        return url;
    }

    /**
     * Turns the current result URL into its JSON form with content=map and a sort taken from
     * mLastSortSelected, stores it in mUrl, and fetches it on FetchProvidersProgressThread.
     * ProvidersHandler then opens the map screen. When a page loads later, onPageStarted's
     * clearMapPortionFromUrl converts such a URL back.
     */
    final void showMapView() {

        if (mProgressBarVisible == View.VISIBLE) {
            setProgressBarVisible(View.INVISIBLE);
        }

        String urlStr;
        String urlString = mUrl;

        // Physician sub-specialty pages are mapped onto the physician API before the switch to
        // JSON.
        if ((urlString.contains("&categories[]=4") && urlString.contains("/search/sub_specialty?format=native_webkit"))) {
            urlString = urlString.replace("/search/sub_specialty", SEARCH_PHYSICIANS_STRING);
            urlString = urlString.replace("format=native_webkit", "");
        }

        // Example: "/search/providers?format=native_webkit&..." becomes
        // "/search/providers.json?format=native_webkit&...", while
        // ".../medical_providers.native_webkit?..." becomes ".../medical_providers.json?...". Only
        // the second branch adds the content parameter.
        if (urlString.contains("/search/providers?format=native_webkit")) {
            urlStr = urlString.replace("/search/providers", "/search/providers.json");
        } else {
            if (urlString.contains(".native_webkit")) {
                urlStr = urlString.replace(".native_webkit", ".json");
            } else {
                urlStr = urlString;
            }

            // A URL that already has a content parameter goes through this rewrite instead of
            // getting a second one appended.
            if (urlStr.contains("&content=")) {
                int index = urlStr.indexOf("&content=");
                String modifiedUrl = urlStr.substring(0, index);
                modifiedUrl = modifiedUrl.concat("&content=map");
                String tailString = modifiedUrl.substring(mUrl.indexOf("&", index));


                if (!tailString.contains("&content=")) {
                    modifiedUrl = modifiedUrl.concat(tailString);
                } else {
                    int pos = mUrl.indexOf("&", index + "&content=".length());
                    if (pos != -1) {
                        modifiedUrl = modifiedUrl.concat(mUrl.substring(pos));
                    }
                }
                urlStr = modifiedUrl;
            } else {

                urlStr = urlStr.concat("&content=map");
            }
        }

        // Advanced carematch searches are fetched from the medical providers JSON endpoint
        // instead.
        urlStr = urlStr.replace("carematch/search.json", "medical_providers.json");

        // mUrl keeps the URL without the sort that is added below.
        mUrl = urlStr;


        // Example: with mLastSortSelected 4, a URL without sort_by gets &sort_by=network; with 3
        // it gets featured.
        if (!urlStr.contains("&sort_by=")) {
            switch (mLastSortSelected) {
                case 0:
                    urlStr = urlStr.concat("&sort_by=featured");
                    break;
                case 1:
                    urlStr = urlStr.concat("&sort_by=distance");
                    break;
                case 4:
                    urlStr = urlStr.concat("&sort_by=network");
                    break;
                default:
                    urlStr = urlStr.concat("&sort_by=featured");
                    break;
            }
        }


        mProvidersHandler = new ProvidersHandler();
        new FetchProvidersProgressThread(mProvidersHandler, urlStr).start();
    }

    /**
     * Classifies a URL into mSearchProvidersOrPhysiciansSearch and the ER, community health and
     * home health flags. The tests run in a fixed order and the first match wins. The method
     * returns VISIBLE when the insurance sort applies to the page and GONE otherwise. Example: a
     * URL containing search/sub_specialty gives mode 3, and a facility API URL with
     * medical_facility_categories=1 and no physician markers gives mode 1 with mIsER set.
     */
    private int determineResultingWebView(String urlStr) {
        int isInsuranceSortAllowed = View.GONE;

        if (urlStr.contains("native_webkit/medical_facility") || urlStr.contains("native_webkit/gov-funded")) {
            //do nothing, leave boolean variables to whatever they were
        } else {
            mIsER = false;
            mIsCommunityHC = false;
            mIsHHC = false;
        }

        mSearchByNameInvoked = false;

        // A name search only sets its flag; the mode stays as the previous page left it.
        if (urlStr.contains("search_by_name") || urlStr.contains("name=")) {
            mSearchByNameInvoked = true;
        } else if (urlStr.contains("advice_lines")) {
            mSearchProvidersOrPhysiciansSearch = 5;
        } else if (urlStr.contains("search/sub_specialty")) {
            mSearchProvidersOrPhysiciansSearch = 3;
        } else if (urlStr.contains("/search/providers_native_webkit")) {
            mSearchProvidersOrPhysiciansSearch = 2;
        } else if((urlStr.contains("/search/providers")) && (!urlStr.contains("categories"))) {
            mSearchProvidersOrPhysiciansSearch = 1;
        } else if (urlStr.contains("search_model=physicians") || urlStr.contains("specialties") || urlStr.contains("carematch/search.native_webkit")) {
            // Mode 4 is reached only from a mode 2 page; this is how physician results from that
            // page are told apart from basic ones.
            if (mSearchProvidersOrPhysiciansSearch == 2) {
                mSearchProvidersOrPhysiciansSearch = 4; //advanced search
            } else {
                mSearchProvidersOrPhysiciansSearch = 0;
            }

            // Physician pages allow the insurance sort when they carry no_redirect, or when
            // sub-specialties were not checked. When they were checked and none exist, the sort is
            // allowed except on physician detail pages. Checked with sub-specialties available
            // gives GONE.
            if (urlStr.contains(NO_REDIRECT)) {
                isInsuranceSortAllowed = View.VISIBLE;
            } else if (mSubSpecialtiesChecked == true && mSubSpecialtiesAvail == false) {
                if (!urlStr.contains("/physician/")) {
                    isInsuranceSortAllowed = View.VISIBLE;
                }
            } else if (mSubSpecialtiesChecked == false || mSubSpecialtiesAvail == false) {
                isInsuranceSortAllowed = View.VISIBLE;
            }

        } else if((urlStr.contains("medical_facility_categories=1") &&
                !(urlStr.contains("medical_facility_categories=12")) && !(urlStr.contains("medical_facility_categories=14")))) {
            // emergency room results
            mIsER = true;
            mSearchProvidersOrPhysiciansSearch = 1;
            isInsuranceSortAllowed = View.VISIBLE;

        } else if((urlStr.contains("categories%5B%5D=6") || urlStr.contains("categories[]=6"))
                    ) {
            // community health center results
            mIsCommunityHC = true;
            mSearchProvidersOrPhysiciansSearch = 1;
            isInsuranceSortAllowed = View.VISIBLE;
        } else if (urlStr.contains(HOME_HEALTH_CENTERS)) {
            mIsHHC = true;
            mSearchProvidersOrPhysiciansSearch = 1;
            isInsuranceSortAllowed = View.VISIBLE;
        } else if(urlStr.contains("search_model=medical_facilities")){
            mSearchProvidersOrPhysiciansSearch = 1;
            if((urlStr.contains("medical_facility_categories=1") &&
                    !(urlStr.contains("medical_facility_categories=12"))  && !(urlStr.contains("medical_facility_categories=14"))) ) {
                mIsER = true;
            } else if ((urlStr.contains("categories%5B%5D=6") || urlStr.contains("categories[]=6")
                    )) {
                mIsCommunityHC = true;
                return View.VISIBLE;
            }
            else if(urlStr.contains(HOME_HEALTH_CENTERS)) {
                mIsHHC = true;
                return View.VISIBLE;
            }
            isInsuranceSortAllowed = View.VISIBLE;
        } else if (urlStr.contains("medical_facility_categories")) {
            mSearchProvidersOrPhysiciansSearch = 1;
            isInsuranceSortAllowed = View.VISIBLE;
        }


        return isInsuranceSortAllowed;
    }

    /**
     * Builds the sort base URL, then shows a dialog of sort rows and loads the chosen sort. The
     * rows depend on login state, carrier and narrow network. In order they are: network
     * (optional), featured (only when mNetworkOnOff is "Off"), distance (always) and advanced
     * (physician results only).
     */
    final void showSortOptions() {
        // This call also refreshes mUrl through the helper's own assignment.
        mUrl = addMedicalSpecialtyIfNotSet(mUrl);

        mSortBaseUrl = mUrl;

        if (mIsFirstTime) {
            if (mSortBaseUrl.indexOf("&sort_by=carematch") == -1 && mSortBaseUrl.indexOf("&sort_by=") > 0) {
                mSortBaseUrl = mSortBaseUrl.replace("&sort_by=", "&default_sort=");
            }
        }

        mIsFirstTime=false;

        // Only the query part is kept and placed after the provider endpoint constant, so the sort
        // base works whatever page the WebView is on. Example: "x?format=native_webkit&a=1" gives
        // the constant followed by "?a=1".
        int hostIndex = mSortBaseUrl.indexOf("?");
        if (hostIndex > 0) {
            mSortBaseUrl = mSortBaseUrl.substring(hostIndex); //contains provider portion to append to URL
            if (mSortBaseUrl.indexOf("format=native_webkit&") > 0) {
                mSortBaseUrl = mSortBaseUrl.replace("format=native_webkit&", "");
            }
            mSortBaseUrl = String.format("%1s%2s", NonDbConstants.medicalproviders.MEDICAL_PROVIDERS_STR, mSortBaseUrl);
        }

        mSortBaseUrl = clearSortByPortionFromUrl(mSortBaseUrl);
        // Page numbers are dropped so a new sort starts at the first page; only the "page=value"
        // text itself is removed.
        int tempSortIntPos = mSortBaseUrl.indexOf("&page=");
        if (tempSortIntPos > -1 ) {
            int pageStart = mSortBaseUrl.indexOf("page=");
            int pageEnd = mSortBaseUrl.indexOf("&", pageStart);
            if (pageEnd == -1) {
                pageEnd = mSortBaseUrl.length();
            }
            mSortBaseUrl = mSortBaseUrl.replace(mSortBaseUrl.substring(pageStart, pageEnd), "");
        }

        final String sortUrl = mSortBaseUrl;

        SimpleAdapter adapter;
        ArrayList<Map<String, String>> map = new ArrayList<Map<String, String>>();
        Map<String, String> m;
        new HashMap<String, Object>();

        PreferenceManager.getDefaultSharedPreferences(ProvidersWebView.this);
        // Computed once when the menu opens and captured for the click handler, so the row mapping
        // uses the carrier state the menu was built with.
        final int carrierInfoCompleted = carrierInfoCompleted();

        mNetworkOnOff = "Off";
        // isLowConfidence is true when isActiveLoginSessionLow() returns false, which is the same
        // case in which the bridge save methods show the login prompt.
        boolean isLowConfidence = !AppointmentSettingHelper.isActiveLoginSessionLow();
        boolean hasCarrier = hasCarrier();

        // When isLowConfidence is false, a carrier is saved and isAetnaCarrier is false, the
        // network row appears only if the narrow network covers this page kind and
        // carrierInfoCompleted returns 1. Otherwise the row appears whenever the narrow network is
        // enabled or isLowConfidence holds, except for ER and community health results while
        // isLowConfidence holds.
        if (!isLowConfidence && hasCarrier && !isAetnaCarrier) {
            if (admin_narrow_network && carrierInfoCompleted > 0 && ((admin_narrow_network_physicians && mSearchProvidersOrPhysiciansSearch == 0) || (admin_narrow_network_facilities && mSearchProvidersOrPhysiciansSearch == 1))) {
                m = new HashMap<String, String>();
                m.put("icon", String.valueOf(R.drawable.carematch_network));
                m.put("name", getString(R.string.in_network_text));
                map.add(m);
                if (carrierInfoCompleted > 0)
                    mNetworkOnOff = "On";
            }
        } else if (isNarrowNetworkEnabled() || isLowConfidence) {
            if (!(isLowConfidence && (mIsER || mIsCommunityHC))) {
                m = new HashMap<String, String>();
                m.put("icon", String.valueOf(R.drawable.carematch_network));
                m.put("name", getString(R.string.in_network_text));
                map.add(m);
            }
            if (carrierInfoCompleted > 0)
                mNetworkOnOff = "On";
        }

        if (mNetworkOnOff.equals("Off")) {
            m = new HashMap<String, String>();
            m.put("icon", String.valueOf(R.drawable.carematch_featured));
            m.put("name", getString(R.string.featured_text));
            map.add(m);
        }
        m = new HashMap<String, String>();
        m.put("icon", String.valueOf(R.drawable.carematch_distance));
        m.put("name", getString(R.string.distance_text));
        map.add(m);

        if (mSearchProvidersOrPhysiciansSearch == 0) {
            m = new HashMap<String, String>();
            m.put("icon", String.valueOf(R.drawable.carematch_advanced));
            m.put("name", getString(R.string.advanced_text));
            map.add(m);
        }


        // Logs which menu variant was offered, "Network=On" or "Network=Off".
        String labelStr = String.format(NETWORK_STR, mNetworkOnOff);
        captureData("basic_sort", 0L, "menu", labelStr);

        adapter = new SimpleAdapter(this,
                map,
                R.layout.one_line_list_item_with_image,
                new String[]{"icon", "name"},
                new int[]{R.id.image1, R.id.text1});

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The analytics model label follows medical_category, not the page mode.
                String searchModel;
                if (medical_category == 4) {
                    searchModel = "physicians";
                } else {
                    searchModel = "medical_facilities";
                }
                // With the narrow network enabled, the clicked row is first translated by
                // returnCorrectMenuIndex into case 0 network, 1 featured, 2 distance or 3
                // advanced. Without it, the rows map directly to 0 featured, 1 distance and 2
                // advanced.
                if (isNarrowNetworkEnabled()) {
                    which = returnCorrectMenuIndex(which, carrierInfoCompleted);
                    switch (which) {
                        case 0: {
                            captureData(searchModel, (long) (medical_category), "sorted_by_network", sortUrl);

                            mLastSortSelected = 4;
                            sortByNetwork(true);
                            break;
                        }
                        case 1: {
                            captureData(searchModel, (long) (medical_category), "sorted_by_featured", sortUrl);

                            // Resetting the static visibility first makes setProgressBarVisible
                            // show the overlay even if it records the overlay as already visible.
                            mProgressBarVisible = View.INVISIBLE;
                            setTextProgressBarDialog(JUST_LOADING);
                            setProgressBarVisible(View.VISIBLE);

                            mLastSortSelected = 0;

                            mUrl = addMedicalCategoryIfNotSet(mUrl);
                            mUrl = addMedicalSpecialtyIfNotSet(mUrl);
                            String sortedUrl = mUrl;
                            // Without any category parameter, everything from ?format onward is
                            // replaced by a query for categories[]=6.
                            if (!(mUrl.contains("&categories[]=") || mUrl.contains("&medical_facility_categories="))) {
                                int formatIndex = sortedUrl.indexOf("?format");
                                if (formatIndex != -1) {
                                    sortedUrl = sortedUrl.substring(0, formatIndex) + "?format=native_webkit&categories[]=6";
                                }
                            }
                            // A search_model is added from the page mode when the URL has none.
                            if (!sortedUrl.contains("search_model")) {
                                if (mSearchProvidersOrPhysiciansSearch == 1) {
                                    sortedUrl = sortedUrl.concat("&search_model=medical_facilities");
                                } else {
                                    sortedUrl = sortedUrl.concat("&search_model=physicians");
                                }
                            }
                            // mUrl keeps the featured URL before the -1 insurance parameters are
                            // removed and the sort is appended, so later sorts start from a URL
                            // without sort_by.
                            mUrl = sortedUrl;
                            sortedUrl = clearInsurancePortionFromUrl(clearInsurancePlanPortionFromUrl(sortedUrl));
                            if (!(sortedUrl.contains("sort_by"))) {
                                sortedUrl = sortedUrl.concat("&sort_by=featured");
                            }

                            mWebView.loadUrl(sortedUrl);

                            break;
                        }
                        case 2: {
                            captureData(searchModel, (long) (medical_category), "sorted_by_distance", sortUrl);

                            mLastSortSelected = 1;
                            // Distance and advanced sorts update mUrl itself. Since sort_by is
                            // added only when the URL has none, a sort already in mUrl stays as it
                            // is.
                            mUrl = clearInsurancePortionFromUrl(clearInsurancePlanPortionFromUrl(mUrl));
                            if (!(mUrl.contains("sort_by"))) {
                                mUrl = mUrl.concat("&sort_by=distance");
                            }
                            mWebView.loadUrl(mUrl);
                            break;
                        }
                        case 3: {
                            captureData(searchModel, (long) (medical_category), "sorted_by_advanced", "");

                            mLastSortSelected = 3;
                            mUrl = clearInsurancePortionFromUrl(clearInsurancePlanPortionFromUrl(mUrl));
                            if (!(mUrl.contains("sort_by"))) {
                                // carematch is used only when onResume set mAdvanceSearch.
                                if(mAdvanceSearch)
                                    mUrl = mUrl.concat("&sort_by=carematch");
                                else
                                    mUrl = mUrl.concat("&sort_by=featured");
                            }

                            mWebView.loadUrl(mUrl);
                            break;
                        }
                    }
                } else {
                    switch (which) {
                        case 0: {
                            captureData(searchModel, (long) (medical_category), "sorted_by_featured", sortUrl);

                            mProgressBarVisible = View.INVISIBLE;
                            setTextProgressBarDialog(JUST_LOADING);
                            setProgressBarVisible(View.VISIBLE);

                            mLastSortSelected = 0;

                            mUrl = addMedicalCategoryIfNotSet(mUrl);
                            mUrl = addMedicalSpecialtyIfNotSet(mUrl);
                            String sortedUrl = mUrl;
                            if (!(mUrl.contains("&categories[]=") || mUrl.contains("&medical_facility_categories="))) {
                                int formatIndex = sortedUrl.indexOf("?format");
                                if (formatIndex != -1) {
                                    sortedUrl = sortedUrl.substring(0, formatIndex) + "?format=native_webkit&categories[]=6";
                                }
                            }
                            if (!sortedUrl.contains("search_model")) {
                                if (mSearchProvidersOrPhysiciansSearch == 1) {
                                    sortedUrl = sortedUrl.concat("&search_model=medical_facilities");
                                } else {
                                    sortedUrl = sortedUrl.concat("&search_model=physicians");
                                }
                            }
                            mUrl = sortedUrl;
                            sortedUrl = clearInsurancePortionFromUrl(clearInsurancePlanPortionFromUrl(sortedUrl));
                            if (!(sortedUrl.contains("sort_by"))) {
                                sortedUrl = sortedUrl.concat("&sort_by=featured");
                            }

                            mWebView.loadUrl(sortedUrl);

                            break;
                        }
                        case 1: {
                            captureData(searchModel, (long) (medical_category), "sorted_by_distance", sortUrl);

                            mLastSortSelected = 1;
                            mUrl = clearInsurancePortionFromUrl(clearInsurancePlanPortionFromUrl(mUrl));
                            if (!(mUrl.contains("sort_by"))) {
                                mUrl = mUrl.concat("&sort_by=distance");
                            }
                            mWebView.loadUrl(mUrl);
                            break;
                        }
                        case 2: {
                            captureData(searchModel, (long) (medical_category), "sorted_by_advanced", "");

                            mLastSortSelected = 3;
                            mUrl = clearInsurancePortionFromUrl(clearInsurancePlanPortionFromUrl(mUrl));
                            if (!(mUrl.contains("sort_by"))) {
                                if(mAdvanceSearch)
                                    mUrl = mUrl.concat("&sort_by=carematch");
                                else
                                    mUrl = mUrl.concat("&sort_by=featured");
                            }

                            mWebView.loadUrl(mUrl);
                            break;
                        }
                    }
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Translates a clicked row for the narrow-network switch. ER and community health results
     * without the facility flag keep their index. Otherwise, when the login and carrier conditions
     * below hold, row 0 becomes case 3, and with mNetworkOnOff "Off" every other row moves down by
     * one; for example, row 2 becomes case 1. In all other cases the index is returned unchanged.
     */
    final int returnCorrectMenuIndex(int whichOriginal, int carrierInfoCompleted) {
        if ((mIsER || mIsCommunityHC) && (!admin_narrow_network_facilities)) {
            return whichOriginal;
        }

        boolean isLowConfidence = !AppointmentSettingHelper.isActiveLoginSessionLow();
        boolean hasCarrier = hasCarrier();

        if (isLowConfidence || hasCarrier) {
            if (!(isLowConfidence && (mIsER || mIsCommunityHC))
                    && (isLowConfidence || !hasCarrier || isAetnaCarrier || (isNarrowNetworkEnabled() && carrierInfoCompleted > 0))
                    && (isLowConfidence || isNarrowNetworkEnabled())) {
                if (whichOriginal == 0) {
                    return 3;
                } else {
                    if (mNetworkOnOff.equals("Off")) {
                        whichOriginal--;
                    }
                    return whichOriginal;
                }
            }
        }
        return whichOriginal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SORT_REQUEST_CODE) {
            // Result code 0 is Activity.RESULT_CANCELED, which is what a finished activity returns
            // when it sets no result.
            if (resultCode == 0) {
                captureData("my_insurance", (long) (0), "return_to_providers", "");

                sortByNetwork(true);
            }
        } else if (requestCode == CAREPREF_REQUEST_CODE) {
            if (resultCode == 0) {
                Bundle extras = getIntent().getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }

                // Location and address are read again from the original intent. shouldRefresh is
                // cleared so the next onResume keeps the current page, and mIsFirstTime is set so
                // the next sort menu treats the URL as new.
                location = (Location) extras.getParcelable("location");
                if (extras != null) {
                    address = extras.getString("address");
                }

                shouldRefresh = false;

                mIsFirstTime = true;

            }
        } else if (requestCode == MY_INSURANCE_REQUEST_CODE) {

            // Member data and flags may have changed on the insurance screen, so both are reloaded
            // before deciding whether to tell the user that no narrow network is available for the
            // carrier.
            setMemberIdGroupNumber();
            getAdminFlags();
            if (!admin_narrow_network && hasCarrier() && !isAetnaCarrier) {
                showMsgDialog(null,getString(R.string.no_narrow_network_after_attempt));
            }

        } else if (requestCode == PROVIDER_SAVE_REQUEST_CODE) {
            // Reload webview
            mWebView.reload();
        }
    }

    /**
     * Back walks the WebView history. On the saved-providers screen, Back from a physician or
     * facility detail page rebuilds the saved list with reloadSavedProviders instead of going
     * back, and the next Back finishes the activity. With no history, the key goes to the
     * superclass.
     */
    @Override
    public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        boolean retValue = false;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            if (isSavedProvidersUrl) {
                Log.v(TAG, " --- shouldFinishOnBack " + shouldFinishOnBack);
                if (shouldFinishOnBack) {
                    finish();
                    retValue = true;
                } else {
                    if (mWebView.getUrl().contains(NonDbConstants.url.PHYSICIAN_URL) || mWebView.getUrl().contains(NonDbConstants.url.FACILITY_URL)) {
                        Log.v(TAG, " --- calling reloadProviders method ");
                        shouldFinishOnBack = true;
                        reloadSavedProviders();
                        retValue = true;
                    } else {
                        mWebView.goBack();
                        retValue = true;
                    }
                }
            } else {
                mWebView.goBack();
                retValue = true;
            }
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    /**
     * Collects saved facility ids and then saved physician ids through two chained asynchronous
     * reads, and posts them to the physicians page as comma-separated lists, for example
     * "providers[physicians]=12,34". The physician post is always sent, even with an empty list.
     * The facility post, with custom_query=saved_providers and no_redirect=true, is sent only when
     * facilities were found.
     */
    final void reloadSavedProviders() {

        Log.v(TAG, " --- reloadSavedProviders");

        final StringBuilder savedPhysiciansIds = new StringBuilder();
        final StringBuilder savedFacilitiesIds = new StringBuilder();

        final DocumentDatabase dd = new DocumentDatabase(this);
        final String id = AuthCore.getInstance().getMemberId();
        if (familyMemberid == null) {
            familyMemberid = "0";
        }
        dd.getSavedDataItemsAsync(id, MyTalriliaDocument.DOCUMENT_TYPE.FACILITY, new MyTalriliaDataItem.MyTalriliaDataItemListener() {

            @Override
            public void onNoKey1() {
            }

            @Override
            public void onDocumentsRead(List<MyTalriliaDataItem> items) {
                boolean isFirst = true;
                for (MyTalriliaDataItem item : items) {
                    // FACILITY items are cast directly. The first id is written without a leading
                    // comma, so "12" followed by "34" gives "12,34".
                    long itemId = ((FacilityDataItem) item).getId();
                    if (isFirst) {
                        isFirst = false;
                        savedFacilitiesIds.append(itemId);
                    } else {
                        savedFacilitiesIds.append("," + itemId);
                    }
                }

                // Saved physicians are collected once the facilities are known.
                dd.getSavedDataItemsAsync(id, MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN, new MyTalriliaDataItem.MyTalriliaDataItemListener() {

                    @Override
                    public void onNoKey1() {
                    }

                    @Override
                    public void onDocumentsRead(List<MyTalriliaDataItem> items) {
                        boolean isFirst = true;
                        for (MyTalriliaDataItem item : items) {
                            long itemId = ((PhysicianDataItem) item).getId();
                            if (isFirst) {
                                isFirst = false;
                                savedPhysiciansIds.append(itemId);
                            } else {
                                savedPhysiciansIds.append("," + itemId);
                            }
                        }
                        // Both posts target the same physicians page URL and run one after the
                        // other on the UI thread.
                        String postStr = String.format("%s%s",
                                "providers[physicians]=",
                                savedPhysiciansIds.toString());
                        String url = String.format("%s%s", "https://www.care-portal.example", "/physicians");
                        postPhysiciansWebService(url, postStr);

                        if (!savedFacilitiesIds.toString().equals("")) {
                            postStr = String.format("%s%s&%s&%s",
                                    "providers[medical_facilities]=",
                                    savedFacilitiesIds.toString(),
                                    "custom_query=saved_providers",
                                    "no_redirect=true");
                            postFacilitiesWebService(url, postStr);
                        }
                    }
                });
            }
        });

    }

    /** Shows the saved physicians: posts their ids to the provider pages in this web view. */
    final void postPhysiciansWebService(final String url, final String postStr) {
        runOnUiThread(new Runnable() {
            public void run() {
                mWebView.postUrl(url, postStr.getBytes());
            }
        });
    }

    /** Shows the saved facilities the same way. */
    final void postFacilitiesWebService(final String url, final String postStr) {
        postPhysiciansWebService(url, postStr);
    }

    /**
     * Starts the network sort, or first gathers what it needs. When isActiveLoginSessionLow() is
     * false, it registers the insurance document receiver and shows the login prompt, and that
     * receiver calls back here after a document sync. Otherwise it sorts by network when a carrier
     * is saved and, for an isAetnaCarrier carrier, the member data count is exactly 2. If not, it
     * opens MyInsurance for the missing data.
     */
    final void inNetworkRelatedMethod() {
        if (!AppointmentSettingHelper.isActiveLoginSessionLow()) {
            mSaveOrUnsaveAfterLogin = false;
            mDoInNetworkSortAfterGotFlags = true;
            mShowProgressBarAfterLogin = true;
            IntentFilter filter = new IntentFilter("DocumentServiceNewDocAction");
            filter.addAction("DocumentServiceCompleteAction");
            registerReceiver(mInsuranceDocumentServiceReceiver, filter);
            showLoginPrompt();
        } else {
            if (hasCarrier() && (!hasCarrier() || !isAetnaCarrier || isMemberIdAndGroupNumberSet == MEMBERID_GROUPNUMBER_SET)
                    && (!hasCarrier() || !isAetnaCarrier || isMemberIdAndGroupNumberSet <= MEMBERID_GROUPNUMBER_SET)) {
                mLastSortSelected = 4;
                sortByNetwork(false);
            } else {
                startActivityForResult(new Intent(this, MyInsurance.class), MY_INSURANCE_REQUEST_CODE);
            }
        }
    }

    /**
     * Registered by inNetworkRelatedMethod for new-document and completion broadcasts. Each
     * broadcast retries inNetworkRelatedMethod unless the disclaimer dialog is being shown. It is
     * unregistered only in onPause.
     */
    BroadcastReceiver mInsuranceDocumentServiceReceiver =
            new DocumentServiceReceiver() {

                @Override
                void updateUI() {

                    mShowProgressBarAfterLogin = false;
                    if (!isLegalCopyDialogInvoked) {
                        inNetworkRelatedMethod();
                    }
                }
            };


    /**
     * Applies a visibility to the bar, the text and the overlay layout, and records it. VISIBLE is
     * applied only when the recorded state is not VISIBLE, INVISIBLE only when it is VISIBLE, and
     * GONE always.
     */
    final void setProgressBarVisible(int numValue) {
        if ((mProgressBarVisible != View.VISIBLE || numValue != View.VISIBLE)
                && (mProgressBarVisible == View.VISIBLE || numValue != View.INVISIBLE)) {
            mProgressBarVisible = numValue;
            mProgressBar.setVisibility(numValue);
            mProgressText.setVisibility(numValue);
            mRelativeLayout.setVisibility(numValue);
        }
    }

    /**
     * Any other combination, such as INSURANCE_INFO_LOADING while isAccountSet() is false, leaves
     * the current text unchanged.
     */
    final void setTextProgressBarDialog(int isKnown) {
        if (isKnown == INSURANCE_INFO_LOADING && isAccountSet()) {
            mProgressText.setText(getString(R.string.contacting_provider));
        } else if (isKnown == JUST_LOADING) {
            mProgressText.setText(getString(R.string.just_loading));
        }
    }

    /**
     * Looks up the overlay views and centres the overlay. The side margins are a tenth of the
     * display width, or the width divided by 4.5 on large screens, and the top margin is a third
     * of the height. Example: a 1080 by 1920 display gives side margins of 108 and a top margin of
     * 640.
     */
    private void setupProgressBarDialog() {
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressText = (TextView) findViewById(R.id.progressText);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.progressRelativeLayout);

        int displayAlpha;
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
        int talriliaFont = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        displayAlpha = displayWidth/10;

        mProgressText.setText(getString(R.string.just_loading));

        if (talriliaFont == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            displayAlpha = (int)(displayWidth/4.5);
        }

        if(!mIsER)
        {
            mProgressText.setText(getString(R.string.just_loading));
        }

        mProgressText.setTextAppearance(getApplicationContext(), R.style.TextInfoOverlay);
        RelativeLayout.LayoutParams infoOverlayViewOptions = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoOverlayViewOptions.setMargins(displayAlpha, displayHeight / 3, displayAlpha, infoOverlayViewOptions.bottomMargin);
        infoOverlayViewOptions.addRule(RelativeLayout.CENTER_IN_PARENT);
        mRelativeLayout.setLayoutParams(infoOverlayViewOptions);//this is the root of the seperate layer

        mRelativeLayout.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.roundborder));
    }

    /**
     * Scores the first saved insurance record for the network sort. It returns 0 when carrier and
     * plan are both -1, or when member data is collected but the member id or group number is
     * empty. It returns 1 when the narrow network covers this page kind and the data is complete,
     * and -1 with no record or when the narrow network does not apply. Callers only test for > 0.
     * It reads memberId and groupNumber, so setMemberIdGroupNumber must have run first.
     */
    private int carrierInfoCompleted() {
        String id = AuthCore.getInstance().getMemberId();
        if (familyMemberid == null) {
            familyMemberid = "0";
        }

        DocumentDatabase dd = new DocumentDatabase(this);
        List<MyTalriliaDataItem> InsuranceDataItems = dd.getSavedDataItemsSync(id, MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE);

        if (InsuranceDataItems != null) {
            if (InsuranceDataItems.size() > 0) {
                InsuranceDataItem insuranceDataItem = (InsuranceDataItem) InsuranceDataItems.get(0);
                int carrierId = insuranceDataItem.getCarrierId();
                int planId = insuranceDataItem.getPlanId();
                if (carrierId == -1 && planId == -1) {
                    return 0;
                }

                if (isNarrowNetworkEnabled()) {
                    if (collect_member_id_group_number) {
                        if (memberId.compareTo("") == 0 || groupNumber.compareTo("") == 0) {
                            return 0;
                        }
                    }
                    return 1;
                }
            }
        }

        return -1;
    }

    /**
     * True when the first saved insurance record has a carrier id above 0. As a side effect it
     * sets isAetnaCarrier from that record through isAetnaCarrier(InsuranceDataItem), and leaves
     * it unchanged when no record exists.
     */
    private boolean hasCarrier() {
        String id = AuthCore.getInstance().getMemberId();
        if (familyMemberid == null) {
            familyMemberid = "0";
        }

        DocumentDatabase dd = new DocumentDatabase(this);
        List<MyTalriliaDataItem> InsuranceDataItems = dd.getSavedDataItemsSync(id, MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE);

        if (InsuranceDataItems.size() > 0) {
            InsuranceDataItem insuranceDataItem = (InsuranceDataItem) InsuranceDataItems.get(0);
            int carrierId = insuranceDataItem.getCarrierId();
            if (isAetnaCarrier(insuranceDataItem)) {
                isAetnaCarrier = true;
            } else {
                isAetnaCarrier = false;
            }
            if (carrierId > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Loads the current results sorted by network and shows the contacting-provider overlay. When
     * called with true (from the sort menu or the insurance result), it stops if
     * admin_narrow_network is off and otherwise records sort 4. The argument is also stored in
     * mIsMyInsuranceInvoked, which makes onResume skip its reload while it is true.
     */
    final void sortByNetwork(boolean calledFromMyInsurance) {

        mIsMyInsuranceInvoked = calledFromMyInsurance;

        if (calledFromMyInsurance) {
            if (!admin_narrow_network) {
                return; // no need to look at all these things if the admin_narrow_network is false.
            }
            mLastSortSelected = 4;
        }

        // Facility results start from mUrl; every other mode starts from mSortBaseUrl.
        String auxWebViewUrlStr = mSortBaseUrl;

        if (mSearchProvidersOrPhysiciansSearch == 1) {
            auxWebViewUrlStr = mUrl;
        }

        auxWebViewUrlStr = clearMapPortionFromUrl(auxWebViewUrlStr);
        auxWebViewUrlStr = clearInsurancePortionFromUrl(auxWebViewUrlStr);
        auxWebViewUrlStr = clearInsurancePlanPortionFromUrl(auxWebViewUrlStr);
        // NETWORK_SORT is matched anywhere in mUrl, so any occurrence of "network" counts as
        // already network-sorted. In that case only the sort is replaced, and no family member or
        // carrier id is added.
        if (!mUrl.contains(NETWORK_SORT)) {


            auxWebViewUrlStr = addSortByNetworkToUrl(auxWebViewUrlStr);

            mWebView.loadUrl(auxWebViewUrlStr);
            mUrl=auxWebViewUrlStr;
        } else {
            auxWebViewUrlStr = clearSortByPortionFromUrl(auxWebViewUrlStr);
            mLastSortSelected = 4;
            auxWebViewUrlStr = String.format(SORT_BY_STR, auxWebViewUrlStr, NETWORK_SORT);
            mUrl = auxWebViewUrlStr;
            mWebView.loadUrl(auxWebViewUrlStr);
        }


        // onPageFinished hides this overlay again once the sorted page has loaded.
        setTextProgressBarDialog(INSURANCE_INFO_LOADING);
        setProgressBarVisible(View.VISIBLE);
    }

    /**
     * Replaces any sort with the default for the URL's kind, then makes sure family_member_id and
     * carrier_id are present. Example: "a?x=1" for a physician search with isAccountSet(), family
     * member 57 and carrier 5 becomes "a?x=1&sort_by=network&family_member_id=57&carrier_id=5".
     */
    private String addSortByNetworkToUrl(String urlStr) {
        // Refreshes isMemberIdAndGroupNumberSet before isAccountSet reads it below, and returns
        // [carrierId, planId], or [-1, -1] with nothing saved.
        long[] carrier_plan_id = setMemberIdGroupNumber();

        String webViewUrlStr2;

        if (urlStr.contains("sort_by=")) {
            urlStr = clearSortByPortionFromUrl(urlStr);
        }

        // The existing sort was removed above, so a fresh one is chosen: distance for ER URLs,
        // featured for community health centers, and for other URLs network when isAccountSet()
        // holds and featured otherwise.
        if ((((urlStr.contains("medical_facility_categories=1") && !(urlStr.contains("medical_facility_categories=12")) && !(urlStr.contains("medical_facility_categories=14")))
                || ((urlStr.contains("categories[]=1") && !(urlStr.contains("categories[]=12"))) && !urlStr.contains("sort_by="))))) {
            urlStr = urlStr.concat("&sort_by=distance");
            mIsER = true;
        } else if (urlStr.contains("categories%5B%5D=6") || (urlStr.contains("categories[]=6") && !urlStr.contains("sort_by="))) {
            urlStr = urlStr.concat("&sort_by=featured");
            mIsCommunityHC = true;
        } else {

            if(!isAccountSet() || urlStr.contains("sort_by="))
                urlStr = urlStr.concat("&sort_by=featured");
            else
                urlStr = urlStr.concat("&sort_by=network");
        }

        // The current family member id is appended when the parameter is missing, empty, "empty"
        // or "0"; an old value stays in the URL ahead of the new one.
        if (urlStr.contains("family_member_id=empty")
                || urlStr.contains("family_member_id=0")
                || urlStr.contains("family_member_id=&")
                ||!(urlStr.contains("family_member_id="))) {
            urlStr = String.format("%s&family_member_id=%s", urlStr, familyMemberid);
        }

        // carrier_id is added only when absent, using the saved carrier or -1. The test also
        // matches insurance_carrier_id=, so a URL that has that parameter gets no carrier_id.
        if (!urlStr.contains("carrier_id=")) {
            webViewUrlStr2 = String.format("%s&carrier_id=%d", urlStr, carrier_plan_id[0]);
        } else {
            webViewUrlStr2 = urlStr;
        }
        return webViewUrlStr2;
    }


    /**
     * Saves the WebView's current URL, not mUrl, so a recreated activity starts from the page that
     * was actually on screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("url", mWebView.getUrl());
        outState.putString("sessionId", mSessionId);
        super.onSaveInstanceState(outState);
    }


    /**
     * Android calls this after onCreate, so mUrl returns to the saved URL exactly as it was saved,
     * including any sort_by that onCreate had removed.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mUrl = savedInstanceState.getString("url");
        mSessionId = savedInstanceState.getString("sessionId");
    }

    /**
     * clearCache(true) also deletes the WebView's cached files on disk.
     */
    @Override
    protected void onDestroy() {
        mWebView.clearCache(true);

        super.onDestroy();
    }

    //menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Home opens TalriliaHealth with the session. Search opens ProviderSearch as an advanced
        // search, passing the current URL and whether the page is a facility or specialty search,
        // or basicsearch when this activity was started without extras.
        getMenuInflater().inflate(R.menu.my_medical_items_menu, menu);
        MenuItem homeItem = menu.findItem(R.id.menu_item_home);
        Intent intent = new Intent(this, TalriliaHealth.class);
        intent.putExtra("sessionId", mSessionId);
        homeItem.setIntent(intent);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(ProvidersWebView.this, ProviderSearch.class);

                intent.putExtra("advanced_search", true);
                intent.putExtra("sessionId", mSessionId);

                if(mSearchProvidersOrPhysiciansSearch == 1) //Facility Search
                {
                    intent.putExtra("facility_search", true);
                }
                Intent i = getIntent();
                Bundle extras = i.getExtras();
                if (extras != null) {
                    intent.putExtra("url", mUrl);
                    if(mSearchProvidersOrPhysiciansSearch == 0 || mSearchProvidersOrPhysiciansSearch == 4) //Specialty search
                    {
                        intent.putExtra("specialty", true);
                    }
                    if(mSubSpecialtiesChecked && mSubSpecialtiesAvail)
                    {
                        intent.putExtra("subspecialtiesavail", true);
                    }
                }
                else
                {
                    intent.putExtra("basicsearch", true);
                }
                startActivity(intent);
                return true;
            }
        });
        return true;
    }

    /**
     * Runs each time the menu is about to be shown, and sets the refresh item's title, icon and
     * listener again each time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setTitle(R.string.refresh);
        refreshItem.setIcon(R.drawable.ic_menu_refresh);
        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                refresh();
                return true;
            }

        });
        return true;
    }

    /**
     * Asks MyTalriliaDocumentService to sync through an ACTION_SYNC intent with command 1.
     */
    void refresh() {
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, MyTalriliaDocumentService.class);
        intent.putExtra("command", 1);
        startService(intent);
    }


    /* Functions added for JavaScriptInterface */
    private void showDirections(String talriliaDirections, String prefix) {
        // Handles a directions link. The text after the prefix is either a JSON array of address
        // objects, offered as a pick list, or plain text passed straight to navigation. The
        // analytics event is logged first; with the QA flag set, a dialog naming the event must be
        // confirmed before the runnable runs.
        final String talriliaDirections2 = talriliaDirections;
        final String prefixString = prefix;
        final Runnable r = new Runnable() {

            public void run() {
                String addrString = null;
                JSONArray addressArray = null;
                // A link without the prefix does nothing.
                if (talriliaDirections2.contains(prefixString)) {
                    addrString = talriliaDirections2.replace(prefixString, "");
                }
                if (addrString == null) {
                    return;
                }
                try {
                    // If the string is not JSON, the json constructor throws a
                    // JSON exception.
                    addressArray = new JSONArray(addrString);
                }
                catch (JSONException e) {
                    try {
                        addressArray = new JSONArray(addrString);
                    } catch (JSONException e2) {
                        // String is not valid JSON, walk away
                    }
                }

                if (addressArray != null) {
                    final CharSequence[] items = new CharSequence[addressArray.length()];
                    // Each entry becomes "street, city, state zip", with absent fields left empty.
                    // An entry whose object cannot be read stays null.
                    for (int i = 0; i < addressArray.length(); i++) {
                        try {
                            JSONObject addressObj = addressArray.getJSONObject(i);
                            String address = "";
                            String street = "";
                            String city = "";
                            String state = "";
                            String zip = "";
                            if (addressObj.has("street")) {
                                street = addressObj.getString("street");
                            }

                            if (addressObj.has("city")) {
                                city = addressObj.getString("city");
                            }

                            if (addressObj.has("state")) {
                                state = addressObj.getString("state");
                            }

                            if (addressObj.has("zip")) {
                                zip = addressObj.getString("zip");
                            }

                            address = street + ", " + city + ", " + state + " " + zip;
                            items[i] = address;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ProvidersWebView.this);
                    builder.setTitle(getString(R.string.pick_an_address));
                    builder.setItems(items, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            Uri mapsUri;

                            // The chosen text is URL-decoded again before it is encoded into the
                            // navigation URI.
                            mapsUri = Uri.parse("google.navigation:q=" + Uri.encode(URLDecoder.decode(items[which].toString())));
                            Intent mapsIntent = new Intent(Intent.ACTION_VIEW, mapsUri);

                            mapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mapsIntent);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    String location;

                    // Create a Uri from an intent string. Use the result to create an Intent.
                    location = "google.navigation:q=" + Uri.encode(URLDecoder.decode(addrString));
                    Uri mapsUri = Uri.parse(location);
                    Intent mapsIntent = new Intent(Intent.ACTION_VIEW, mapsUri);

                    mapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mapsIntent);
                }

            }


        };

        // The event name separates doctors from facilities by medical_category, so every facility
        // category and the -1 name searches log as facility events.
        String eventName = (medical_category == 4) ? "doctor_mapped" : "facility_mapped";
        if (NonDbConstants.APPBOY_AUTOMATE_QA_FLAG) {
            Appboy.getInstance(this).logCustomEvent(eventName);
            Log.d("DEVLOG", "Appboy custom event: " + eventName);
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(eventName);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    runOnUiThread(r);
                }
            });
            b.setCancelable(false);
            b.show();
        } else {
            Appboy.getInstance(this).logCustomEvent(eventName);
            Log.d("DEVLOG", "Appboy custom event: " + eventName);
            runOnUiThread(r);
        }
    }

    /**
     * Navigation links carry a JSON array of address objects after the prefix. One address starts
     * navigation at once; several are offered in a pick list. Each object needs street, city,
     * state and zip, because getString throws for a missing key and ends the loop.
     */
    private void showNavigation(String talriliaNavigation) {
        String[] addresses = null;
        try {
            JSONArray jsonArray = new JSONArray(talriliaNavigation.replace("talriliaNavigation:", ""));
            addresses = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                if (object != null) {
                    String street = object.getString("street");
                    String city = object.getString("city");
                    String state = object.getString("state");
                    String zip = object.getString("zip");
                    String fullAddress = street + ", " + city + ", " + state + " " + zip;
                    addresses[i] = fullAddress;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (addresses.length == 1) {
            Uri googleNavigationUri;
            googleNavigationUri = Uri.parse("google.navigation:q=" + Uri.encode(addresses[0]));
            Intent googleNavigationIntent = new Intent(Intent.ACTION_VIEW, googleNavigationUri);

            googleNavigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(googleNavigationIntent);
        } else if (addresses.length > 1) {
            // Allow user to pick
            final String items[] = addresses;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pick_an_address));
            builder.setItems(items, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Launch google navigation
                    Uri googleNavigationUri = Uri.parse("google.navigation:q=" + Uri.encode(items[which].toString()));
                    Intent googleNavigationIntent = new Intent(Intent.ACTION_VIEW, googleNavigationUri);

                    googleNavigationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(googleNavigationIntent);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Builds one contact choice per object in the JSON array after the prefix: its phone, an
     * address assembled from whichever parts are non-empty, its id, and a label with the address
     * and then the phone on a new line. The name is taken from the first object only. One choice
     * goes straight to the confirmation, several give a pick list, and none gives a toast.
     */
    private void addProvider(final String talriliaContacts) {
        ArrayList<String> phones = new ArrayList<String>();
        ArrayList<String> addresses = new ArrayList<String>();
        ArrayList<Long> providerIds = new ArrayList<Long>();
        ArrayList<String> addressInfoList = new ArrayList<String>();
        String name = "";
        try {
            JSONArray contactsArray = new JSONArray(talriliaContacts.replace("talriliaContacts:", ""));
            for (int i = 0; i < contactsArray.length(); i++) {
                String phoneOrFax = "";
                String street = "";
                String city = "";
                String state = "";
                String zip = "";
                long providerId = 0;
                //Only need first name.
                JSONObject object = contactsArray.optJSONObject(i);
                if (i == 0) {
                    name = object.optString("name");
                }
                //Now for each phone number (could be both work and office) build address information.
                if (object == null) {
                    continue;
                }
                phoneOrFax = object.optString("phone", "");
                street = object.optString("street", "");
                city = object.optString("city", "");
                state = object.optString("state", "");
                zip = object.optString("zip", "");
                providerId = object.optLong("id", 0);

                //Our goal is to build the full address information now.
                String fullAddressInfo = "";
                // Example: street S, city C, an empty state and zip Z give "S, C Z".
                if (street != null && street.length() > 0) {
                    fullAddressInfo = fullAddressInfo.concat(street);
                }
                if (city != null && city.length() > 0) {
                    if (fullAddressInfo.length() > 0) {
                        fullAddressInfo = fullAddressInfo.concat(", " + city);
                    } else {
                        fullAddressInfo = fullAddressInfo.concat(city);
                    }
                }
                if (state != null && state.length() > 0) {
                    if (fullAddressInfo.length() > 0) {
                        fullAddressInfo = fullAddressInfo.concat(", " + state);
                    } else {
                        fullAddressInfo = fullAddressInfo.concat(state);
                    }
                }
                if (zip != null && zip.length() > 0) {
                    if (fullAddressInfo.length() > 0) {
                        fullAddressInfo = fullAddressInfo.concat(" " + zip);
                    } else {
                        fullAddressInfo = fullAddressInfo.concat(zip);
                    }
                }
                String addressInfo = "";
                if (fullAddressInfo.length() > 0) {
                    addressInfo = addressInfo.concat(fullAddressInfo);
                }
                if (addressInfo.trim().length() > 0) {
                    if (phoneOrFax.trim().length() > 0) {
                        addressInfo = addressInfo.concat("\n" + phoneOrFax);
                    }
                } else if (phoneOrFax.trim().length() > 0) {
                    addressInfo = addressInfo.concat(phoneOrFax);
                }

                // The four lists are filled together, so one index selects the matching phone,
                // address and id.
                phones.add(phoneOrFax);
                addresses.add(fullAddressInfo);
                providerIds.add(providerId);
                addressInfoList.add(addressInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String[] items = new String[addressInfoList.size()];
        for (int i = 0; i < addressInfoList.size(); i++) {
            items[i] = addressInfoList.get(i);

        }
        if (items.length == 1) {
            TalriliaHelper.logClickstreamEvent(getContentResolver(), mSessionId, "add_to_contacts", providerIds.get(0), "", "");
            addProviderToContacts(name, phones.get(0), addresses.get(0));
        } else if (items.length > 1) {
            // Allow user to pick
            final ArrayList<Long> pIds = providerIds;
            final ArrayList<String> phs = phones;
            final ArrayList<String> addrs = addresses;
            final String nme = name;
            AlertDialog.Builder builder = new AlertDialog.Builder(ProvidersWebView.this);
            builder.setTitle(getString(R.string.pick_a_contact));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TalriliaHelper.logClickstreamEvent(getContentResolver(), mSessionId, "add_to_contacts", pIds.get(which), "", "");
                    addProviderToContacts(nme, phs.get(which), addrs.get(which));
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            Toast.makeText(ProvidersWebView.this, getString(R.string.contact_details_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the user to confirm adding the provider. The message ends with the address and then "#"
     * plus the phone, each on its own line when non-blank.
     */
    @Deprecated
    final void addProviderToContacts(final String name, final String phone, final String address) {
        String message = "";
        if (address != null && address.trim().length() > 0) {
            message = message.concat("\n" + address);
        }
        if (phone != null && phone.trim().length() > 0) {
            message = message.concat("\n#" + phone);
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(ProvidersWebView.this);
        adb.setTitle(getString(R.string.add_to_contacts));
        adb.setMessage(getString(R.string.do_you_want_to_add) + " " + name + " "
                + getString(R.string.to_your_contacts)
                + message);
        adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        adb.create().show();
    }

    /**
     * Opens the dialer with the number after the prefix; ACTION_DIAL shows the number but does not
     * place the call. Text from the last # onward is dropped, then dashes, commas and spaces are
     * removed, so "1-2 3,4#x" becomes "1234". Event logging and the QA confirmation work as in
     * showDirections.
     */
    private void callProvider(String talriliaCall, String prefix) {
        final String talriliaCall2 = talriliaCall;
        final String prefixString = prefix;
        final Runnable r = new Runnable() {

            public void run() {
                String callString = talriliaCall2.replace(prefixString, "");
                int hashIndex = callString.lastIndexOf("#");
                String phone = (hashIndex != -1) ? callString.substring(0, hashIndex) : callString;
                phone = phone.replaceAll("[-]","");
                phone = phone.replaceAll("[,]","");
                phone = phone.replaceAll("[ ]","");
                Log.d("DEVLOG", "Launching intent with phone: " + phone);
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        };
        String eventName = (medical_category == 4) ? "doctor_clicked_to_call" : "facility_clicked_to_call";
        if (NonDbConstants.APPBOY_AUTOMATE_QA_FLAG) {
            Appboy.getInstance(this).logCustomEvent(eventName);
            Log.d("DEVLOG", "Appboy custom event: " + eventName);
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(eventName);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    runOnUiThread(r);
                }
            });
            b.setCancelable(false);
            b.show();
        } else {
            Appboy.getInstance(this).logCustomEvent(eventName);
            Log.d("DEVLOG", "Appboy custom event: " + eventName);
            runOnUiThread(r);
        }
    }

    /**
     * Reads the first saved insurance record synchronously, stores its member id and group number,
     * recounts isMemberIdAndGroupNumberSet, and returns [carrierId, planId], or [-1, -1] when
     * nothing is saved. Example: a member id and group number with employer id 0 give 3; only a
     * member id gives 1.
     */
    public long[] setMemberIdGroupNumber() {
        isMemberIdAndGroupNumberSet = MEMBERID_GROUPNUMBER_NOTSET;
        String id = AuthCore.getInstance().getMemberId();
        if (familyMemberid == null) {
            familyMemberid = "0";
        }

        DocumentDatabase dd = new DocumentDatabase(this);
        List<MyTalriliaDataItem> InsuranceDataItems = dd.getSavedDataItemsSync(id, MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE);

        long[] carrierPlanIds;
        if (InsuranceDataItems != null && InsuranceDataItems.size() > 0) {
            InsuranceDataItem insuranceDataItem = (InsuranceDataItem) InsuranceDataItems.get(0);
            String savedMemberId = insuranceDataItem.getMemberId();
            String savedGroupNumber = insuranceDataItem.getGroupNumber();
            int carrierId = insuranceDataItem.getCarrierId();
            int planId = insuranceDataItem.getPlanId();
            if (savedMemberId.compareTo("") != 0) {
                isMemberIdAndGroupNumberSet++;
            }
            if (savedGroupNumber.compareTo("") != 0) {
                isMemberIdAndGroupNumberSet++;
            }
            if (isMemberIdAndGroupNumberSet == MEMBERID_GROUPNUMBER_SET && insuranceDataItem.getEmployerId() <= 0) {
                isMemberIdAndGroupNumberSet++;
            }
            this.memberId = savedMemberId;
            this.groupNumber = savedGroupNumber;
            carrierPlanIds = new long[]{carrierId, planId};
        } else {
            carrierPlanIds = new long[]{-1L, -1L};
        }
        return carrierPlanIds;
    }

    /**
     * Applies cached co-brand data for medical_category and returns true. With no cached data, or
     * while medical_category is -1, it starts an API fetch whose answer lands in
     * mNarrowNetworkListener, and returns false.
     */
    public boolean getAdminFlags() {
        NarrowNetworkCoBrandData coBrandData = NarrowNetworkHelper.getSavedCoBrandData(this);
        boolean flagsAvailable;
        if (coBrandData != null && medical_category != -1) {
            admin_narrow_network = coBrandData.isNarrowNetwork();
            if (admin_narrow_network) {
                admin_disclaimerLinkText = coBrandData.getDisclaimerLinkText(medical_category);
                admin_disclaimerBodyText = coBrandData.getDisclaimerBodyText(medical_category);
                admin_narrow_network_physicians = coBrandData.isNarrowNetworkCategoryEnabled(medical_category);
                admin_narrow_network_facilities = coBrandData.isNarrowNetworkCategoryEnabled(medical_category);
                collect_member_id_group_number = coBrandData.isCollectingMemberIdGroupNumber();
            }
            flagsAvailable = true;
        } else {
            NarrowNetworkHelper.getCoBrandDataFromApi(this, mNarrowNetworkListener);
            flagsAvailable = false;
        }
        return flagsAvailable;
    }

    /**
     * Forces the distance sort on emergency room URLs that have no sort or a network sort; other
     * URLs come back unchanged.
     */
    public String ifERDefaultToSort(String strUrl) {


        // categories[]=1 also counts, unless the URL has categories[]=12 or categories[]=15.
        // Example: "...&medical_facility_categories=1&sort_by=network" becomes
        // "...&medical_facility_categories=1&sort_by=distance".
        if ((strUrl.contains("medical_facility_categories=1") && !(strUrl.contains("medical_facility_categories=12"))
                && !(strUrl.contains("medical_facility_categories=14")))
                || ((strUrl.contains("categories[]=1") && !(strUrl.contains("categories[]=12"))) && !strUrl.contains("categories[]=15"))) {
            if (strUrl.contains("sort_by=network") || !strUrl.contains("sort_by=")) {
                return clearSortByPortionFromUrl(strUrl).concat("&sort_by=distance");
            }
        }

        return strUrl;
    }

    /**
     * Chooses the default sort for a freshly opened result URL and sets mIsER or mIsCommunityHC on
     * the way. While a name search is active, the URL is returned untouched.
     */
    public String makeERDefaultSortDistance(String url) {

        if (mSearchByNameInvoked == false) {
            Uri uri = Uri.parse(url);
            Uri.Builder uriBuilder = uri.buildUpon();

            if ((url.contains("medical_facility_categories=1") && !(url.contains("medical_facility_categories=12"))
                    && !(url.contains("medical_facility_categories=14"))) && !(url.contains("sort_by="))) {
                // appendQueryParameter goes through Uri.Builder, which encodes the value and joins
                // it with & or ? as needed.
                uriBuilder.appendQueryParameter("sort_by", "distance");
                url = uriBuilder.build().toString();
                mIsER = true;
            } else if (url.contains("categories%5B%5D=6") || (url.contains("categories[]=6") && !url.contains("sort_by="))) {
                uriBuilder.appendQueryParameter("sort_by", "featured");
                url = uriBuilder.build().toString();
                mIsCommunityHC = true;
            } else if (isAccountSet() && (url.contains("sort_by=network") || !(url.contains("sort_by="))))
            {
                // An account with network sorting enabled gets network. Every other case appends
                // featured, including URLs that already carry a sort.
                url = isNarrowNetworkEnabled() ? url.concat("&sort_by=network") : url.concat("&sort_by=featured");
            } else {
                url = url.concat("&sort_by=featured");
            }

        }
        return url;
    }

    /**
     * Shows the co-brand disclaimer dialog, titled with the link text, and sets
     * isLegalCopyDialogInvoked so the resume that follows does not reload the page. The text size
     * and icon depend on the screen: 22 on large screens, 17 on displays wider than 480 pixels,
     * and the default size otherwise.
     */
    public void showInNetworkLegal(View view) {
        isLegalCopyDialogInvoked = true;
        View layout = getLayoutInflater()
                .inflate(R.layout.legalcopy_aetna, (ViewGroup) findViewById(R.id.legalcopy_aetna_txt));
        legacopyBuilder = new AlertDialog.Builder(this);
        legacopyBuilder.setTitle(admin_disclaimerLinkText);
        legacopyBuilder.setInverseBackgroundForced(true);
        legacopyBuilder.setView(layout);
        legacopyBuilder.create();
        TextView legalCopyText = (TextView) layout.findViewById(R.id.legalcopy_aetna_txt);
        SpannableString legalCopy = new SpannableString(Html.fromHtml(getString(R.string.network_legalcopy_str_pre_provider)
                + "<br></br><b><a href=http://www.insurer.example/docfind/home.do>DocFind</b></a>. "
                + getString(R.string.network_legalcopy_str_suf_provider)));
        legalCopyText.setText(legalCopy);
        legalCopyText.setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(legalCopy, Linkify.ALL);
        // The co-brand disclaimer text replaces the default copy.
        legalCopyText.setText(admin_disclaimerBodyText);
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            legacopyBuilder.setIcon(R.drawable.talrilia32);
            legalCopyText.setTextSize(22.0F);
        } else if (displayWidth > 480) {
            legacopyBuilder.setIcon(R.drawable.talrilia32);
            legalCopyText.setTextSize(17.0F);
        } else {
            legacopyBuilder.setIcon(R.drawable.talrilia16);
        }
        legacopyBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        legacopyBuilder.show();
    }

    /**
     * Returns mUrl with &family_member_id= and the current family member id appended when the
     * parameter is missing, empty, "empty" or "0"; it does not assign mUrl. Example: "a?x=1" with
     * id 57 gives "a?x=1&family_member_id=57".
     */
    public String setFamilyMemberIdIfNotSet() {
        String url = mUrl;
        if (url.contains("family_member_id=empty")
                || url.contains("family_member_id=0")
                || url.contains("family_member_id=&")
                || !url.contains("family_member_id=")) {
            return String.format("%s&family_member_id=%s", url, familyMemberid);
        }
        return url;
    }

    private String clearPagePortionFromUrl(String url) {
        if (url.contains("&page=")) {
            int index = url.indexOf("&page=");
            String modifiedUrl = url.substring(0, index);
            if (url.indexOf("&", index) != -1) {
                int secondPos = url.indexOf("&", index + "&page=".length());
                if (secondPos != -1) {
                    return modifiedUrl.concat(mUrl.substring(secondPos));
                }
            }
            url = modifiedUrl;
        }
        return url;
    }

    /**
     * Steers navigation inside the WebView. Portal links are rewritten before they load, custom
     * schemes become native actions, and the page callbacks keep mode, overlay and buttons in step
     * with each page.
     */
    class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {
        }


        /**
         * Decides each navigation. It returns true when the activity has handled the link, by
         * loading a rewritten URL or starting an action, and false when the WebView should load
         * the link unchanged.
         */
        @Override
        public synchronized boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Portal pages other than the bare host URL are rewritten before loading. Each rewrite
            // loads its own result and returns true, so the original request is dropped.
            if (url != null && url.contains("https://www.care-portal.example")
                    && url.compareTo("https://www.care-portal.example") != 0) {

                //---------------------INSERTING in-network PARAMETER------------------------
                resolveCategory(url);
                getAdminFlags();
                // This helper also sets mUrl to url when nothing changes, so mUrl always follows
                // the link being opened here.
                String curUrl = addMedicalSpecialtyIfNotSet(url);
                if (!curUrl.equals(url)) {
                    mUrl = curUrl;
                    // A new specialty on a mode 4 or mode 2 page needs a fresh sub-specialty
                    // answer.
                    if (mSearchProvidersOrPhysiciansSearch == 4 || mSearchProvidersOrPhysiciansSearch == 2) {
                        mSubSpecialtiesChecked = false;
                        mSubSpecialtiesAvail = false;
                    }
                    doesSpecialtyHaveSubSpecialties();
                    mWebView.loadUrl(mUrl);
                    return true;
                }
                // Provider list links other than name searches move to the physician API with
                // mirrored categories. makeERDefaultSortDistance picks a sort, then
                // addSortByNetworkToUrl removes it and picks again while adding the family member
                // and carrier ids, so the second choice is the one that loads.
                if (url.contains("/search/providers?") && !(url.contains("name="))) {
                    String physiciansUrl = url;

                    physiciansUrl = physiciansUrl.replace("/search/providers", SEARCH_PHYSICIANS_STRING);
                    physiciansUrl = physiciansUrl.replace("format=native_webkit", "");
                    physiciansUrl = addMedicalCategoryIfNotSet(physiciansUrl);
                    String SortUrl = makeERDefaultSortDistance(physiciansUrl);
                    physiciansUrl = addSortByNetworkToUrl(SortUrl);
                    url = physiciansUrl;
                    mUrl = physiciansUrl;
                    setSearchModelToPhysiciansOrFacilities();
                    // Home health lists need a ZIP code, so the dialog is shown instead of loading
                    // the URL.
                    if( (physiciansUrl.contains("category_slugs=home-health-care")) || (physiciansUrl.contains("&medical_facility_categories=12"))) {
                        homeHealth();
                        return true;
                    }

                    mWebView.loadUrl(mUrl);
                    return true;

                } else {
                    // Other portal links are reloaded only when ifERDefaultToSort changed their
                    // sort.
                    String SortUrl = ifERDefaultToSort(url);
                    if (!SortUrl.equals(url)) {
                        mUrl = SortUrl;
                        mWebView.loadUrl(mUrl);
                        return true;
                    }
                }
                if( (url.contains("category_slugs=home-health-care")) || (url.contains("&medical_facility_categories=12"))) {
                    homeHealth();
                    return true;
                }

            } else if (url != null) {
                // Known schemes become intents or native actions and return true. URLs matching
                // the portal host pattern return false so the WebView loads them, and anything
                // else opens in an outside app.
                if (url.startsWith("mailto:")) {
                    Intent mailtoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(mailtoIntent);
                    return true;
                } else if (url.startsWith("geo:0,0?")) {
                    // Launch navigation
                    if (NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.OTHER.ordinal()) {
                        // Alert users that some Android devices cannot handle
                        // the geo intent.
                        Toast.makeText(mContext, "This device may not be able to handle this intent", Toast.LENGTH_SHORT).show();
                    } else {
                        // Create a Uri from an intent string. Use the result to create an Intent.
                        Uri navigationUri = Uri.parse(url);
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, navigationUri);

                        startActivity(mIntent);
                    }
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent telIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(telIntent);
                    return true;
                } else if (url.startsWith("itriagelocations:") || url.startsWith("talriliaLocations:")) {
                    // Location links open the map: the scheme is replaced by the portal host,
                    // location grouping is removed, and the JSON is fetched on a background thread
                    // as in showMapView.
                    setTextProgressBarDialog(JUST_LOADING);
                    setProgressBarVisible(View.VISIBLE);

                    String urlStr;
                    if (url.startsWith("itriagelocations:")) {
                        urlStr = url.replace("itriagelocations:", "https://www.care-portal.example");
                    } else {
                        urlStr = url.replace("talriliaLocations:", "https://www.care-portal.example");
                    }
                    urlStr = urlStr.replace("group_by_location=true", "");


                    mProvidersHandler = new ProvidersHandler();

                    new FetchProvidersProgressThread(mProvidersHandler, urlStr).start();
                    TalriliaHelper.logClickstreamEvent(getContentResolver(), mSessionId, "map_results", (long) 0, URLEncoder.encode(urlStr), "");
                    return true;

                } else if (url.startsWith("talriliaDirections:") || url.startsWith("itriagedirections:")) {
                    if (url.startsWith("itriagedirections:")) {
                        showDirections(URLDecoder.decode(url), "itriagedirections:");
                    } else {
                        showDirections(URLDecoder.decode(url), "talriliaDirections:");
                    }
                    return true;
                } else if (url.startsWith("talriliaNavigation:")) {

                    showNavigation(URLDecoder.decode(url));
                    return true;
                } else if (url.startsWith("talriliaContacts:")) {

                    addProvider(URLDecoder.decode(url));
                    return true;
                } else if (url.startsWith("talriliaCall:")) {

                    callProvider(URLDecoder.decode(url), "talriliaCall:");
                    return true;

                } else if (url.startsWith("itriagecall:")) {

                    callProvider(URLDecoder.decode(url), "itriagecall:");
                    return true;
                } else if (url.startsWith("talriliaAppointment:")) {
                    //launch book appointment activity
                    launchBookAppointment(url);
                    return true;
                } else if (!url.matches("https://.*.care-portal.example.*")) {
                    Uri one_url = Uri.parse(url);
                    Intent first_intent = new Intent(Intent.ACTION_VIEW, one_url);
                    startActivity(first_intent);
                    return true;
                }
            }

            // Returning false lets the WebView load the page itself. A new page also means Back no
            // longer finishes the saved-providers screen.
            shouldFinishOnBack = false;
            return false;
        }

        /**
         * Runs when a page has loaded. It classifies the page, hooks up the sort and map buttons,
         * sets the disclaimer link, logs a network-sort event when the overlay was up and the URL
         * is network-sorted, hides the overlay, and copies lat and no_redirect details into mUrl.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ProvidersWebView.this.setProgressBarIndeterminateVisibility(false);

            determineResultingWebView(url);

            if (mSortOptions != null) {
                mSortOptions.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showSortOptions();
                    }
                });
            }

            setAetnaLegalLinkVisibility(url);

            mMapOption = (Button) findViewById(R.id.map_option_btn);
            mMapOption.setVisibility(View.VISIBLE);

            if (mMapOption != null) {
                mMapOption.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showMapView();
                    }
                });
            }
            // The overlay was shown for this load, so its outcome is logged with a label for the
            // page kind before the overlay is hidden.
            if (mProgressBarVisible == View.VISIBLE) {

                if (url.contains("sort_by=network")) {
                    if(mSearchProvidersOrPhysiciansSearch == 5)
                    {
                        captureData("network_sort", (long) (0), "nurse_advice_lines", "Success");
                    }
                    else if (mSearchProvidersOrPhysiciansSearch == 2) {
                        //handled above
                    } else if (mSearchProvidersOrPhysiciansSearch == 1) //its a Facility
                    {
                        if (!(url.contains("search_by_name") || url.contains("name=")))
                            captureData("network_sort", (long) (medical_category), "facility", "Success");

                    } else if (mSearchProvidersOrPhysiciansSearch == 0) //Its a Physician
                    {
                        if (!(url.contains("search_by_name") || url.contains("name=")) && !specialty.isEmpty())
                            captureData("network_sort", new Integer(specialty).intValue(), "physcian", "Success");

                    }
                }

                setProgressBarVisible(View.INVISIBLE);
            }

            // Keeps coordinates added by the page: a loaded URL with lat replaces an mUrl that has
            // none.
            if (url.contains("lat=") && !mUrl.contains("lat")) {
                mUrl = url;
            }

            // no_redirect is carried into mUrl so that later rewrites and the insurance-sort check
            // keep it.
            if (url.contains("no_redirect=true") && !mUrl.contains("no_redirect=true")) {
                mUrl = String.format("%s&%s", mUrl, "no_redirect=true");
            }
        }

        /**
         * Classifies the page that is starting, applies the search model to mUrl again, picks the
         * overlay text and shows the overlay. The map suffix is removed only from the local copy
         * used for classification.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setProgressBarIndeterminateVisibility(true);

            url = clearMapPortionFromUrl(url);

            determineResultingWebView(url);


            super.onPageStarted(view, url, favicon);

            setSearchModelToPhysiciansOrFacilities(); //for all three return types


            // For pages that are not physician results: when network sorting applies and the
            // account is set, sub-specialty and mode 2 pages and loads after a save show plain
            // loading, and other portal pages show the contacting-provider text.
            // setTextProgressBarDialog ignores INSURANCE_INFO_LOADING while isAccountSet() is
            // false, so several branches below end with plain loading or with the text unchanged.
            if (mSearchProvidersOrPhysiciansSearch != 0 && mSearchProvidersOrPhysiciansSearch != 4) {
                if (isNarrowNetworkEnabled() && isAccountSet()) {
                    if (mSearchProvidersOrPhysiciansSearch == 3 || mSearchProvidersOrPhysiciansSearch == 2) {
                        setTextProgressBarDialog(JUST_LOADING);
                    } else if (url.contains("https://www.care-portal.example")) {
                        if (mSaveAction) {
                            setTextProgressBarDialog(JUST_LOADING);
                        } else {
                            setTextProgressBarDialog(INSURANCE_INFO_LOADING);
                        }
                    } else {
                        setTextProgressBarDialog(JUST_LOADING);
                    }
                } else if ((mSearchProvidersOrPhysiciansSearch >= 1) && (!mTitle.isShown())) {
                    setTextProgressBarDialog(JUST_LOADING);
                    if (((mSearchProvidersOrPhysiciansSearch == 2) || (mSearchProvidersOrPhysiciansSearch == 3)) && isNarrowNetworkEnabled()) {
                        setTextProgressBarDialog(INSURANCE_INFO_LOADING);
                    }
                } else if (mSubSpecialtiesAvail) {
                    setTextProgressBarDialog(INSURANCE_INFO_LOADING);
                } else {
                    setTextProgressBarDialog(JUST_LOADING);
                }
            } else if(mSubSpecialtiesChecked == true && !(url.contains(SEARCH_SUBSPECIALTY_STRING)) && !(url.contains("/carematch/search.native_webkit")))
            {
                // Physician pages with checked sub-specialties show the contacting-provider text
                // for advanced searches, or when the sort button is visible and network sorting
                // applies with the account set.
                if (!mAdvanceSearch && !((mSortOptions.isShown()) && (isNarrowNetworkEnabled()) && isAccountSet()))
                {
                    if((mSearchProvidersOrPhysiciansSearch >= 1) && (!mTitle.isShown()))
                    {
                        setTextProgressBarDialog(JUST_LOADING);
                        if ((mSearchProvidersOrPhysiciansSearch == 2) || (mSearchProvidersOrPhysiciansSearch == 3)) {
                            setTextProgressBarDialog(INSURANCE_INFO_LOADING);
                        }
                    }
                    else if (mSubSpecialtiesAvail && mSearchProvidersOrPhysiciansSearch != 4 && !url.contains("/form/")
                            && url.contains("https://www.care-portal.example")) {
                        if (mSaveAction) {
                            setTextProgressBarDialog(JUST_LOADING);
                        } else {
                            setTextProgressBarDialog(INSURANCE_INFO_LOADING);
                        }
                    }
                    else {
                        setTextProgressBarDialog(JUST_LOADING);
                    }
                } else {
                    setTextProgressBarDialog(INSURANCE_INFO_LOADING);
                }
            }
            else if (mAdvanceSearch || ((mSortOptions.isShown()) && (isNarrowNetworkEnabled()) && isAccountSet()))
            {
                setTextProgressBarDialog(INSURANCE_INFO_LOADING);
            }

            if (mProgressBarVisible != View.VISIBLE) {
                setProgressBarVisible(View.VISIBLE);
            }

            // A new page load means the return from the map is over, so onResume may reload again.
            mIsMapViewInvoked = false;
        }
    }

    /**
     * Bridge object that page scripts call as talriLiaAndroid. These overrides connect save and
     * unsave to this activity's login and document flow.
     */
    private final class WebViewJavascriptInterface extends JavascriptInterface {
        public WebViewJavascriptInterface(Context context, String sessionId) {
            super(context, sessionId);
        }

        @Override
        public void showOutOfNetworkAlertDialog(String string, String string1, String string2, String string3) {

        }

        @Override
        public void showDecisionSupportAlertDialog(String string, String string1, String string2, String string3, String string4) {

        }

        /**
         * A page asking for the device position gets a toast, and the activity closes.
         */
        public void getCurrentPosition() {
            Toast.makeText(ProvidersWebView.this, R.string.invalid_location, Toast.LENGTH_LONG).show();
            finish();
        }

        /**
         * Records a pending physician save. When isActiveLoginSessionLow() is false, the login
         * prompt is shown and onAccountLogin runs saveAction later; otherwise saveAction runs now.
         * The pending fields stay set in both cases.
         */
        @Override
        public void savePhysician(long id) {
            super.savePhysician(id);
            mSaveAction = true;
            if (!(mAppointmentHelper.isActiveLoginSessionLow())) {
                mDocTypeToSaveOrUnsave = MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN;
                mIdToBeSavedOrUnsaved = id;
                mClickStreamLabelPhysicianOrFacility = "physician";
                mBoolSaveOrUnsaveAction = true;
                mSaveOrUnsaveAfterLogin = true;
                showLoginPrompt();//bring up the login dialog
            } else {
                mDocTypeToSaveOrUnsave = MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN;
                mIdToBeSavedOrUnsaved = id;
                mClickStreamLabelPhysicianOrFacility = "physician";
                mBoolSaveOrUnsaveAction = true;
                mSaveOrUnsaveAfterLogin = true;
                saveAction();
            }
        }

        /**
         * The facility version of savePhysician, recording FACILITY and the "facility" label.
         */
        @Override
        public void saveMedicalFacility(long id) {
            super.saveMedicalFacility(id);
            mSaveAction = true;
            if (!(mAppointmentHelper.isActiveLoginSessionLow())) {
                mDocTypeToSaveOrUnsave = MyTalriliaDocument.DOCUMENT_TYPE.FACILITY;
                mIdToBeSavedOrUnsaved = id;
                mClickStreamLabelPhysicianOrFacility = "facility";
                mBoolSaveOrUnsaveAction = true;
                mSaveOrUnsaveAfterLogin = true;
                showLoginPrompt();//bring up the login dialog
            } else {
                mDocTypeToSaveOrUnsave = MyTalriliaDocument.DOCUMENT_TYPE.FACILITY;
                mIdToBeSavedOrUnsaved = id;
                mClickStreamLabelPhysicianOrFacility = "facility";
                mBoolSaveOrUnsaveAction = true;
                mSaveOrUnsaveAfterLogin = true;
                saveAction();
            }
        }

        /**
         * Facility unsave: it records the same pending fields with mBoolSaveOrUnsaveAction false,
         * so the path ends in unsaveAction either at once or after login.
         */
        @Override
        public void unsaveMedicalFacility(long id) {

            final long idCallingTheAction = id;
            super.unsaveMedicalFacility(idCallingTheAction);
            mSaveAction = true;

            if (!(mAppointmentHelper.isActiveLoginSessionLow())) {
                mDocTypeToSaveOrUnsave = MyTalriliaDocument.DOCUMENT_TYPE.FACILITY;
                mIdToBeSavedOrUnsaved = id;
                mClickStreamLabelPhysicianOrFacility = "facility";
                mBoolSaveOrUnsaveAction = false;
                mSaveOrUnsaveAfterLogin = true;
                showLoginPrompt();//bring up the login dialog
            } else {
                mDocTypeToSaveOrUnsave = MyTalriliaDocument.DOCUMENT_TYPE.FACILITY;
                mIdToBeSavedOrUnsaved = id;
                mClickStreamLabelPhysicianOrFacility = "facility";
                mBoolSaveOrUnsaveAction = false;
                mSaveOrUnsaveAfterLogin = true;
                unsaveAction();
            }
        }

        /**
         * Physician unsave, following the same path as unsaveMedicalFacility with the PHYSICIAN
         * type.
         */
        @Override
        public void unsavePhysician(long id) {
            super.unsavePhysician(id);
            mSaveAction = true;
            if (!(mAppointmentHelper.isActiveLoginSessionLow())) {
                mDocTypeToSaveOrUnsave = MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN;
                mIdToBeSavedOrUnsaved = id;
                mClickStreamLabelPhysicianOrFacility = "physician";
                mBoolSaveOrUnsaveAction = false;
                mSaveOrUnsaveAfterLogin = true;
                showLoginPrompt();//bring up the login dialog
            } else {
                mDocTypeToSaveOrUnsave = MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN;
                mIdToBeSavedOrUnsaved = id;
                mClickStreamLabelPhysicianOrFacility = "physician";
                mBoolSaveOrUnsaveAction = false;
                mSaveOrUnsaveAfterLogin = true;
                unsaveAction();
            }
        }
    }

//MapView Stuff
    private class FetchProvidersProgressThread extends Thread {
        /**
         * The URL to POST to, and the handler that is told once locationsList has been filled.
         */
        String url;
        ProvidersHandler pHandler;

        FetchProvidersProgressThread(ProvidersHandler pHandler, String urlStr)
        {
            this.pHandler = pHandler;
            this.url = urlStr;
        }

        /**
         * Fetches off the UI thread and posts an empty message only when parsing produced a list.
         * On failure no message is sent and no map opens.
         */
        @Override
        public synchronized void run() {

            locationsList = getProviders(url);

            if (locationsList != null) {
                Message msg = pHandler.obtainMessage();//get a message from the current handler
                pHandler.sendMessage(msg);
            }
        }

        /**
         * POSTs to the URL with a new DefaultHttpClient and reads the body line by line as UTF-8.
         * An IOException leaves the result empty, which parseJSONResult turns into null.
         */
        public TalriliaProvidersList getProviders(String providersUrl) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(providersUrl);
            // Execute HTTP Post Request
            InputStream is = null;
            String result = "";
            try {

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    is = entity.getContent();
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuffer sb = new StringBuffer("");
                String line = "";

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                is.close();
                result = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return parseJSONResult(result);
        }


        /**
         * Expects an object with a results array whose entries each hold a medical_facility object
         * with id, name, street, city, state, zip, lat, lng and native_webkit_url. A missing field
         * or malformed JSON discards the whole list and returns null. Each detail URL is made
         * absolute by putting the portal host in front of it.
         */
        private TalriliaProvidersList parseJSONResult(String result) {
            JSONArray providerArray = null;
            TalriliaProvidersList pList = new TalriliaProvidersList();

            try {
                providerArray = new JSONObject(result).getJSONArray("results");
                for (int i = 0; i < providerArray.length(); ++i) {
                    TalriliaProvider provider = new TalriliaProvider();
                    JSONObject mfObj = providerArray.getJSONObject(i).getJSONObject("medical_facility");
                    provider.id = mfObj.getLong("id");
                    provider.name = mfObj.getString("name");
                    provider.street = mfObj.getString("street");
                    provider.city = mfObj.getString("city");
                    provider.state = mfObj.getString("state");
                    provider.zip = mfObj.getString("zip");
                    provider.lat = mfObj.getString("lat");
                    provider.lng = mfObj.getString("lng");
                    provider.url = "https://www.care-portal.example" + mfObj.getString("native_webkit_url");
                    pList.add(provider);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                pList = null;
            }


            return pList;
        }
    }

    /**
     * Opens the map screen for the store target: MapViewMain for the GOOGLE target,
     * MapViewMainAmazon for the AMAZON target when com.amazon.geo.maps.MapView can be loaded, and
     * a toast otherwise. It passes locationsList as a parcelable and sets mIsMapViewInvoked so the
     * resume after the map keeps the page.
     */
    private class ProvidersHandler extends Handler {

        @Override
        public synchronized void handleMessage(Message msg) {
            Intent intent = null;

            final String TAG = "DEVLOG";

            Log.d(TAG, "PWV target: " + NonDbConstants.TargetHelper.TARGET_STORE.values()[NonDbConstants.TargetHelper.getTarget()]);
            if (NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.GOOGLE.ordinal()) {
                intent = new Intent(ProvidersWebView.this, MapViewMain.class);
            } else if (NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.AMAZON.ordinal()) {
                boolean hasMaps = true;
                intent = new Intent(ProvidersWebView.this, MapViewMainAmazon.class);
                try {
                    Class.forName("com.amazon.geo.maps.MapView");
                }
                catch (Exception e) {
                    hasMaps = false;
                }
                if (!hasMaps) {
                    Toast.makeText(ProvidersWebView.this, "This Amazon device does not have Maps.", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.OTHER.ordinal()) {
                Toast.makeText(ProvidersWebView.this, "This device does not have Maps.", Toast.LENGTH_SHORT).show();
                return;
            }
            Bundle b = new Bundle();
            b.putParcelable("locationsList", locationsList);

            intent.putExtras(b);
            ProvidersWebView.this.startActivity(intent);
            mIsMapViewInvoked = true;
        }
    }



    /** A receiver of the document service's broadcasts that refreshes this screen. */
    abstract static class DocumentServiceReceiver extends BroadcastReceiver {
        /**
         * Subclasses supply updateUI, which onReceive calls for every broadcast they are
         * registered for. Receivers registered with registerReceiver and no handler run onReceive
         * on the main thread, so updateUI may touch the WebView directly.
         */
        abstract void updateUI();

        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    }
}
