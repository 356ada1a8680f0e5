/*
 * Hosts a provider search page in a WebView and turns the page's custom link schemes into native
 * actions: phone calls, map directions, turn-by-turn navigation, new contacts, appointment booking
 * and a native map of results. onCreate builds the start URL from saved state or intent extras,
 * adds device and insurance parameters and loads it. MyWebViewClient then checks each link: it
 * rewrites specialty parameters, hands known schemes to the handler methods, and lets only https
 * pages on the known hosts load in place. The field mUrl is shared state that lifecycle callbacks,
 * the sort dialog and the map button all read and rewrite with plain string searches. The map flow
 * fetches JSON on a worker thread, stores it in locationsList and signals ProvidersHandler on the
 * UI thread to open the map screen.
 */
package com.lornetra.talriLia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.model.TalriliaProvider;
import com.lornetra.talriLia.model.TalriliaProvidersList;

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
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a single WebView screen. The header with its sort and map buttons appears only on
 * result pages picked out by determineResultingWebView.
 */
public class WebViewSimple extends TalriliaRootActivity {
    
    @SuppressWarnings("unused")
    private static final String TAG = WebViewSimple.class.getSimpleName();
    /**
     * Format template that appends a sort_by parameter to a base URL, used by the sort dialog.
     */
    private final String SORT_BY_STR = "%s&sort_by=%s";
    /**
     * Format template for the detail text logged with a sort choice.
     */
    private final String NETWORK_STR = "Network=%s";

    WebView mWebView;
    String mSessionId;
    /**
     * Current page URL as this class last rewrote it. It is not kept in step with every in-page
     * navigation, so later rewrites start from the last value stored here.
     */
    private String mUrl  = "";
    private String mLatitude = "";
    private String mLongitude = "";
    /**
     * Set once in onCreate when the start URL contains the saved-providers path. It switches
     * onKeyDown to the shouldFinishOnBack rule.
     */
    private boolean isSavedProvidersUrl = false;
    /**
     * Read by onKeyDown for saved-providers pages. The client resets it to false each time it lets
     * the WebView load a URL itself.
     */
    private boolean shouldFinishOnBack = false;
    private Button mSortOptions = null;
    private Button mMapOption = null;
    /**
     * Sort URL without its sort_by part, rebuilt on each opening of the sort dialog.
     */
    private String mSortBaseUrl = "";;
    ProvidersHandler mProvidersHandler = null;
    /**
     * Written by the fetch thread and read by ProvidersHandler after the thread's message arrives.
     */
    TalriliaProvidersList locationsList;
    /**
     * Set when the map screen is started and cleared on the next page start.
     */
    private boolean mIsMapViewInvoked = false;
    /**
     * Last specialty value pulled from a URL, shared by the specialty helpers.
     */
    private String specialty = "";
    /**
     * Becomes true after a sub-specialty response has been decoded, so the lookup runs at most
     * once after a success.
     */
    boolean mSubSpecialtiesChecked = false;

    /**
     * Turns the current results URL into its JSON form and fetches it in the background. Example:
     * ".../search/providers?utf8=X&q=a&format=native_webkit" becomes
     * ".../search/providers.json?utf8=X&q=a&format=native_webkit", then
     * ".../search/providers.json?utf8=X&q=a", and finally ".../search/providers.json?&q=a".
     */
    final void showMapView() {
        String url = mUrl;
        if (url.contains("search/providers")) {
            url = url.replaceFirst("search/providers", "search/providers.json");
        }
        if (url.contains("&format=native_webkit")) {
            url = url.replaceFirst("&format=native_webkit", "");
        }
        
        // indexOfJson is the index just past ".json?", and indexOfUrl is the first "&", so the
        // substring between them is the utf8 parameter. String.replace removes every copy of that
        // text, not only the first one.
        if (url.contains("?utf8=") && url.contains(".json?")) {
            int indexOfUrl = url.indexOf("&");
            int indexOfJson = url.indexOf(".json") + 6;
            url = url.replace(url.substring(indexOfJson, indexOfUrl), "");
        }
        
        // The handler is created here on the UI thread, so its handleMessage runs there even
        // though the thread below sends the message.
        mProvidersHandler = new ProvidersHandler();
        new FetchProvidersProgressThread(mProvidersHandler, url).start();
    }
    
    /**
     * Takes the appointment book id from the text after the last slash. For
     * "talriliaAppointment:book/42" the result is 42. If there is no slash, the whole string is
     * parsed. A tail that is not a decimal long throws NumberFormatException to the caller.
     */
    public void launchBookAppointment(String urlNoBookAppointmentString) {
        int indexofLastSlash = urlNoBookAppointmentString.lastIndexOf("/") + 1;
        long appointmentBookId = Long.parseLong(urlNoBookAppointmentString.substring(indexofLastSlash));
        Intent appointment = new Intent(this, AppointmentActivity.class);
        appointment.putExtra("appointment_book_id", appointmentBookId);
        startActivity(appointment);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.providers_webview);

        //        
        // Set the session id from the previous activity
        //
        mSessionId = savedInstanceState != null ? savedInstanceState.getString("sessionId") : null;
        if (mSessionId == null) {
            Bundle b = getIntent().getExtras();
            mSessionId = b != null ? b.getString("sessionId") : null;
        }
        
        // onSaveInstanceState stores no "title", so this lookup yields null or "" and the title
        // always comes from the intent extras.
        String title = savedInstanceState != null ? savedInstanceState.getString("title") : "";
        boolean whatDoesThisDo = TextUtils.isEmpty(title);
        if (whatDoesThisDo) {
            Bundle b = getIntent().getExtras();
            title = b != null ? b.getString("title") : "";
            if (!TextUtils.isEmpty(title)) {
                setTitle(title);
            }
        }
        
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Blocks file-system URLs inside the page. JavaScript is enabled because the result pages
        // rely on it.
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.setWebViewClient(new MyWebViewClient(this));
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        // Saved state holds the WebView's last URL, so after recreation the page the user was on
        // is reloaded rather than the original start URL.
        mUrl = savedInstanceState != null ? savedInstanceState.getString("url") : "";
        if ((mUrl == null) || (mUrl.equals(""))) {
            Bundle b = getIntent().getExtras();
            mUrl = b != null && b.getString("url") != null ? b.getString("url") : "";
        }
        
		// Checked on the final start URL only. Later navigations do not change
		// isSavedProvidersUrl.
		if (mUrl.contains(NonDbConstants.url.SAVED_PROVIDERS_URL)) {
			isSavedProvidersUrl = true;
		}

        // call setIsCacheDrawBitmap(false) where the WebView has it
        try {
			// Reflection lookup. WebView builds without this method throw NoSuchMethodException,
			// which is swallowed, and the layout algorithm is then left at its default.
			final Method setUseWideViewPortMethod = mWebView.getClass().getMethod("setIsCacheDrawBitmap",
					new Class[] { Boolean.TYPE });
			if (setUseWideViewPortMethod != null) {
				setUseWideViewPortMethod.invoke(mWebView, Boolean.valueOf(false));
				mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			}
        } catch (NoSuchMethodException ex) {
        } catch (IllegalAccessException ex) {
        } catch (InvocationTargetException e) {
        }

        //
        // load URL
        //
        if (!TextUtils.isEmpty(mUrl)) {
        	// URLs containing the short-link host skip the extra query parameters. Other URLs get
        	// the device id and insurance details appended through Uri.Builder, which encodes
        	// them.
        	if (!mUrl.toLowerCase(Locale.US).contains("tiny.cc/")) {
	        	Uri.Builder uriBuilder = Uri.parse(mUrl).buildUpon();
	        	TalriliaHelper.appendDeviceId(uriBuilder, this);
	        	TalriliaHelper.appendInsuranceInfo(uriBuilder, this);
	        	mUrl = uriBuilder.build().toString();
        	}
        	// Runs after the parameters are appended, so the search-to-API path rewrite also keeps
        	// them.
        	setNewUrlForHHC();
            mWebView.loadUrl(mUrl);
        }
        else {
            Toast.makeText(this, getString(R.string.page_unavailable), Toast.LENGTH_SHORT).show();
        }
        
        mWebView.getSettings().setBuiltInZoomControls(true);
        
        // Looked up here and again in onResume and onPageFinished. Their click listeners are
        // attached only when a page finishes loading.
        mSortOptions = (Button) findViewById(R.id.sort_options_btn);
        mMapOption = (Button) findViewById(R.id.map_option_btn);
    }
    
    @Override 
    public void onResume () {
    	super.onResume();
    	mSortOptions = (Button) findViewById(R.id.sort_options_btn);
        mMapOption = (Button) findViewById(R.id.map_option_btn);
    	addMedicalSpecialty();
    	setMedicalCategoryIfNotSet();
    	setNewUrlForHHC();
    	if (mIsMapViewInvoked) {
    	}
    }
    
    public void setNewUrlForHHC() {
    	if (mUrl.contains("/search/providers?")) {
        	mUrl = mUrl.replaceFirst("/search/providers", "/api/v1/medical_providers.native_webkit");
        	mUrl = mUrl.replaceFirst("format=native_webkit", "");
        }
    }

    @Override
    public synchronized boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // canGoBack guarantees at least one earlier history entry, so getCurrentIndex() - 1 is a
        // valid index.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            WebBackForwardList histList = mWebView.copyBackForwardList();
            String prevUrl = null;
            if (histList != null) {
                prevUrl = histList.getItemAtIndex(histList.getCurrentIndex() - 1).getUrl();
            }
            
            // On saved-providers pages the flag decides whether Back closes the screen or steps
            // back. Elsewhere, going back to a page on the partner host closes the screen instead
            // of showing that page.
            if (isSavedProvidersUrl) {
            	Log.v(TAG, " --- shouldFinishOnBack " + shouldFinishOnBack);
				if (shouldFinishOnBack) {
					finish();
				} else {
					mWebView.goBack();
				}
			} else if (prevUrl != null && prevUrl.startsWith("https://wellnesspartner.example")) {
                finish();
            } else {
                mWebView.goBack();
            }
            // Back is consumed here in every branch. Only with no WebView history does the
            // superclass handle it, which normally closes the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's current URL rather than mUrl, so in-page navigation is kept across
        // recreation.
        outState.putString("url", mWebView.getUrl());
        outState.putString("sessionId", mSessionId);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already loaded the page. Setting mUrl here only affects later
        // uses of mUrl.
        mUrl = savedInstanceState.getString("url");
        mSessionId = savedInstanceState.getString("sessionId");
    }
    
    @Override
    protected void onDestroy() {
        // Passing true also deletes the disk cache files, not only the in-memory cache.
        mWebView.clearCache(true);
        super.onDestroy();
    }

    @Override
    protected Class<? extends Activity> getProviderViewClass(int triageResultIndex) {
        return null;
    }

    @Override
    protected int getLoadingDialogThemeId() {
        return 0;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);

        MenuItem home = menu.findItem(R.id.menu_item_home);
        Intent i = new Intent(this, TalriliaHealth.class);
        i.putExtra("sessionId", mSessionId);
        home.setIntent(i);

        MenuItem search = menu.findItem(R.id.menu_search);
        search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onSearchRequested();
                return true;
            }

        });

        return true;
    }
    
    /**
     * Parses the link after the scheme prefix as a JSON array of objects with street, city, state
     * and zip. Example: [{"street":"1 Main","city":"X","state":"ST","zip":"0"}] gives "1 Main, X,
     * ST 0". One address opens a directions intent directly. Several addresses open a picker. An
     * empty array does nothing. A parse failure before the array exists leaves addresses null and
     * shows a toast.
     */
    private void showDirections(String url, String scheme) {
        String[] addresses = null;
        try {
            JSONObject jsonObj;
            // replaceFirst treats the scheme as a regular expression. The schemes passed in
            // contain no special characters, so the prefix is removed as plain text.
            JSONArray facilityArray = new JSONArray(url.replaceFirst(scheme, ""));
            addresses = new String[facilityArray.length()];
            for (int i = 0; i < facilityArray.length(); i++) {

                jsonObj = facilityArray.optJSONObject(i);
                if (jsonObj != null) {
                    addresses[i] = jsonObj.getString("street") + ", " + jsonObj.getString("city") + ", " + jsonObj.getString("state")
                            + " " + jsonObj.getString("zip");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (addresses != null) {
            if (addresses.length == 1) {
                // FLAG_ACTIVITY_NEW_TASK starts the maps app in its own task rather than on top of
                // this screen.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr="
                        + addresses[0]));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);

            } else if (addresses.length > 1) {
                final String[] items = addresses;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.pick_an_address));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr="
                                + items[item]));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }

        } else {
            Toast.makeText(WebViewSimple.this, getString(R.string.provider_address_not_available), Toast.LENGTH_SHORT).show();
        }

    }
    
    /**
     * Builds the same address strings as showDirections but starts a navigation intent with the
     * address URI-encoded. A parse failure returns without any message.
     */
    private void showNavigation(String url){
        
        String[] addresses = null;
        try {
            JSONObject jsonObj;
            // Only the exact-case "talriliaNavigation:" prefix is stripped. The caller has already
            // decoded the URL.
            JSONArray facilityArray = new JSONArray(url.replaceFirst("talriliaNavigation:", ""));
            addresses = new String[facilityArray.length()];
            for (int i = 0; i < facilityArray.length(); i++) {

                jsonObj = facilityArray.optJSONObject(i);
                if (jsonObj != null) {
                    addresses[i] = jsonObj.getString("street") + ", " + jsonObj.getString("city") + ", " + jsonObj.getString("state")
                            + " " + jsonObj.getString("zip");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if (addresses == null) {
            return;
        }
        
        if (addresses.length == 1) {

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("google.navigation:q="
                    + Uri.encode(addresses[0])));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } else if (addresses.length > 1) {
            final String[] items = addresses;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pick_an_address));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Intent intent = new Intent(
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q="
                                    + Uri.encode(items[item])));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        
        
    }
    
    /**
     * Parses a JSON array of contact entries. The name comes from the first entry only, and each
     * entry adds one phone, address, id and display line to four parallel lists. Entries that are
     * not objects are skipped in all four lists, so a dialog index always selects matching values.
     * Example: street "1 Main", city "", state "ST", zip "0" gives the address "1 Main, ST 0".
     */
    private void addProvider(String url) {
        String facilityName = "";
        final ArrayList<String> facilityPhoneNumbers = new ArrayList<String>();
        final ArrayList<String> facilityAddresses = new ArrayList<String>();
        final ArrayList<Long> providerIds = new ArrayList<Long>();
        ArrayList<String> providerInfoArrayList = new ArrayList<String>();
        try {
            JSONObject jsonObj;
            JSONArray providerArray = new JSONArray(url.replaceFirst("talriliaContacts:", ""));
            for (int i = 0; i < providerArray.length(); i++) {

                jsonObj = providerArray.optJSONObject(i);
                if (i == 0) {
                    facilityName = jsonObj.optString("name");
                }
                if (jsonObj != null) {
                    String number = jsonObj.optString("phone", "");
                    String street = jsonObj.optString("street", "");
                    String city = jsonObj.optString("city", "");
                    String state = jsonObj.optString("state", "");
                    String zip = jsonObj.optString("zip", "");
                    // Missing ids default to 0 and are logged as 0.
                    long providerId = jsonObj.optLong("id", 0);
                    
                    String address = "";
                    
                    if (street != null && street.length() > 0) {
                        address += street;
                    }
                    if (city != null && city.length() > 0) {
                        if (address.length() > 0) {
                            address += (", "+ city);
                        } else {
                            address += city;
                        }
                    }
                    if (state != null && state.length() > 0) {
                        if (address.length() > 0) {
                            address += (", " + state);
                        } else {
                            address += state;
                        }
                    }
                    if (zip != null && zip.length() > 0) {
                        if (address.length() > 0) {
                            address += (" " + zip);
                        } else {
                            address += zip;
                        }
                    }
                    
                    // The display line is the address, then the number on a new line. If the
                    // address is empty it is just the number, and it may be empty when neither is
                    // present.
                    String providerInfo = "";
                    if (address.length() > 0) {
                        providerInfo += address;
                    }
                    
                    if (providerInfo.trim().length() > 0) {
                        if (number.trim().length() > 0) {
                            providerInfo += "\n" + number;
                        }
                    } else {
                        if (number.trim().length() > 0) {
                            providerInfo += number;
                        }
                    }
                    facilityPhoneNumbers.add(number);
                    facilityAddresses.add(address);
                    providerIds.add(Long.valueOf(providerId));
                    providerInfoArrayList.add(providerInfo);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        final String facilityName_final = facilityName;
        final CharSequence[] items = new String[providerInfoArrayList.size()];
        for (int i=0; i< providerInfoArrayList.size(); i++) {
            items[i] = providerInfoArrayList.get(i);
        }
        
        // A single entry skips the picker. Each path logs the clickstream event before showing the
        // confirmation dialog.
        if (items.length == 1) {
            TalriliaHelper.logClickstreamEvent(getContentResolver(), mSessionId, "add_to_contacts", providerIds.get(0), "", "");
            addProviderToContacts(facilityName_final, facilityPhoneNumbers.get(0), facilityAddresses.get(0));
        } else if (items.length > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pick_a_contact));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    TalriliaHelper.logClickstreamEvent(getContentResolver(), mSessionId, "add_to_contacts", providerIds.get(item), "", "");
                    addProviderToContacts(facilityName_final, facilityPhoneNumbers.get(item), facilityAddresses.get(item));
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(WebViewSimple.this, getString(R.string.contact_details_not_available), Toast.LENGTH_SHORT).show();
        }
        
    }

    @Deprecated
    final void addProviderToContacts(final String providerName, final String providerNumber, final String providerAddress) {
        String details ="";
        if(providerAddress!=null && providerAddress.trim().length()>0){
            details +="\n"+providerAddress;
        }
        if(providerNumber!=null && providerNumber.trim().length()>0){
            details +="\n"+"#"+providerNumber;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewSimple.this);
        builder.setTitle(getString(R.string.add_to_contacts));
        builder.setMessage(getString(R.string.do_you_want_to_add) + " " + providerName + " " + getString(R.string.to_your_contacts) + details);
        
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new ContentValues();
                values.put(Contacts.PeopleColumns.NAME, providerName);
                Uri contactUri = People.createPersonInMyContactsGroup(getContentResolver(), values);
                
                // The phone and address rows are inserted under the new person's URI, so they are
                // linked to that contact. values is cleared between inserts so columns from one
                // row do not carry into the next.
                Uri phoneUri = Uri.withAppendedPath(contactUri, People.Phones.CONTENT_DIRECTORY);
                values.clear();
                values.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_WORK);
                values.put(Contacts.PhonesColumns.NUMBER, providerNumber);
                getContentResolver().insert(phoneUri, values);

                values.clear();
                Uri contactMethodUri = Uri.withAppendedPath(contactUri, People.ContactMethods.CONTENT_DIRECTORY);
                values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_POSTAL);
                values.put(Contacts.ContactMethodsColumns.TYPE, Contacts.ContactMethodsColumns.TYPE_WORK);
                values.put(Contacts.ContactMethodsColumns.DATA, providerAddress);
                getContentResolver().insert(contactMethodUri, values);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Collects the non-blank "phone" values in order. One number opens the dialer with a tel:
     * intent directly, and several open a picker. If no number was found, or the JSON failed to
     * parse, a toast tells the user to tap a facility's number.
     */
    private void callProvider(String url, String scheme) {
        ArrayList<String> providerPhoneNumbers = null;
        try {
            JSONObject jsonObj;
            JSONArray providerArray = new JSONArray(url.replaceFirst(scheme, ""));
            providerPhoneNumbers = new ArrayList<String>();
            for (int i = 0; i < providerArray.length(); i++) {

                jsonObj = providerArray.optJSONObject(i);
                // An entry without "phone" is skipped.
                if (jsonObj != null) {
                    if (jsonObj.optString("phone", "").trim().length() > 0) {
                        providerPhoneNumbers.add(jsonObj.optString("phone", ""));
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (providerPhoneNumbers != null && providerPhoneNumbers.size() > 0) {
            final String[] numbers = new String[providerPhoneNumbers.size()];
            for (int i = 0; i < providerPhoneNumbers.size(); i++) {
                numbers[i] = providerPhoneNumbers.get(i);
            }
            if (numbers.length == 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + numbers[0]));
                startActivity(intent);
            } else if (numbers.length > 1) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.pick_a_number));
                builder.setItems(numbers, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + numbers[item]));
                        startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Toast.makeText(WebViewSimple.this, getString(R.string.phone_numbers_not_available), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(WebViewSimple.this, getString(R.string.click_on_number_for_facility), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onInsuranceUpdated() {
        
    }

    @Override
    public void captureData(String actionClicked, long providerRefId, String providerRefLabel, String providerRefDetail) {
        // Falls back to the shared helper's session id when none came with the intent or saved
        // state.
        if (mSessionId == null) {
            mSessionId = TalriliaHelper.getSessionId();
        }
        ContentResolver contentResolver = getContentResolver();
        // Detail text rules: with both present the detail is followed by the location string. With
        // only a location it is the location. With no location it is providerRefDetail, which may
        // be null.
        String details = mLocationString != null ? (providerRefDetail != null) ? String.format("%s%s", providerRefDetail, mLocationString) : mLocationString : providerRefDetail;
        TalriliaHelper.logClickstreamEvent(contentResolver, mSessionId, actionClicked, providerRefId, providerRefLabel, details);
        // Restarts the log upload alarm with 1,200,000 ms, which is 20 minutes.
        TalriliaHelper.restartLogUpdateAlarm(getCurrentActivity(), 1200000L);
        
    }

    /**
     * Worker thread for the map flow. run fetches and parses the provider list, stores it in the
     * outer locationsList, then sends an empty message. The write happens before sendMessage, so
     * the handler sees the new list.
     */
    private class FetchProvidersProgressThread extends Thread {
        
        ProvidersHandler pHandler;
        String providersListUrl;

        FetchProvidersProgressThread(ProvidersHandler handler, String url) {
            pHandler = handler;
            providersListUrl = url;
        }

        public synchronized void run() {
            locationsList = getProviders(providersListUrl);
            Message msg = pHandler.obtainMessage();
            pHandler.sendMessage(msg);
        }

        /**
         * Sends an HTTP POST and reads the whole body as UTF-8, adding a newline after each line.
         * On a protocol or I/O error, result stays "", parseJSONResult then fails to parse, and an
         * empty list is returned.
         */
        public TalriliaProvidersList getProviders(String providersListUrl) {
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(providersListUrl);

            InputStream is = null;
            String result = "";
            try {
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    is = entity.getContent();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(

                is, "UTF-8"));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (final ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return parseJSONResult(result);
        }
        
        /**
         * Expects {"results":[{"medical_facility":{...}}]}. Every listed key is required, and the
         * first missing one stops parsing, so the list keeps only the providers added before it.
         * Each provider's url is the portal host joined to its native_webkit_url path.
         */
        private TalriliaProvidersList parseJSONResult(String result) {
            TalriliaProvidersList providers = new TalriliaProvidersList();
            JSONObject jsonData;
            try {
                jsonData = new JSONObject(result);
                JSONArray jsonArray = jsonData.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    TalriliaProvider provider = new TalriliaProvider();
                    JSONObject jsonObj = jsonArray.getJSONObject(i).getJSONObject("medical_facility");
                    provider.id = jsonObj.getLong("id");
                    provider.name = jsonObj.getString("name");
                    provider.street = jsonObj.getString("street");
                    provider.city = jsonObj.getString("city");
                    provider.state = jsonObj.getString("state");
                    provider.zip = jsonObj.getString("zip");
                    provider.lat = jsonObj.getString("lat");
                    provider.lng = jsonObj.getString("lng");
                    provider.url = "https://www.providerportal.example" + jsonObj.getString("native_webkit_url");
                    providers.add(provider);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return providers;
        }
    }
    
    /**
     * Runs on the UI thread once the fetch thread finishes and opens the map screen with
     * locationsList as a parcelable extra.
     */
    private class ProvidersHandler extends Handler {
        @Override
        public synchronized void handleMessage(Message msg) {
        		boolean result = true;
        		// The store the build targets picks the map screen; an Amazon build needs the Amazon maps class.
        		boolean amazon = NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.AMAZON.ordinal();
        		try {
        	        // The Amazon map screen needs this maps class at runtime. Its absence is detected by
        	        // the failed class lookup.
        	        if (amazon) Class.forName("com.amazon.geo.maps.MapView");
        	    } catch (Exception ex) {
        	        result = false;
        	    }

        		if(result){
	            Intent mapView = new Intent(WebViewSimple.this, amazon ? MapViewMainAmazon.class : MapViewMain.class);
	            Bundle mapData = new Bundle();
	            mapData.putParcelable("locationsList", locationsList);
	            mapView.putExtras(mapData);
	            startActivity(mapView);
	            // Cleared again by onPageStarted, so the flag only marks a map launch since the
	            // last page load.
	            mIsMapViewInvoked = true;
        		}
        		else{
        			Toast.makeText(WebViewSimple.this, "This Amazon device does not have Maps.", Toast.LENGTH_SHORT).show();
        		}
        }
    }
    
    /**
     * Link handling for the page. The superclass is consulted first, and the checks below run in
     * order, with the first match handling the link.
     */
    class MyWebViewClient extends SecureWebViewClient {

        private MyWebViewClient(Context context) {
            super(context);
        }

        @Override
        public synchronized boolean shouldOverrideUrlLoading(WebView view, String url) {
            // If the superclass handles the link, none of the checks below run.
            if(super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            // load the new URL from within the webview
            if(url != null){
                // Keeps medical_specialty and specialties in step. If a parameter had to be added,
                // the rewritten URL is stored in mUrl and loaded here instead of the original
                // link. A link that already has both is unchanged and falls through to the scheme
                // checks.
                String specialtyUrl = addMedicalSpecialtyIfNotSet(url);
                if(!specialtyUrl.equals(url)){
                	mUrl = specialtyUrl;
                    doesSpecialtyHaveSubSpecialties();
                	mWebView.loadUrl(mUrl);
                    return true;
                }
                if(url.startsWith("tel:")){
                    Intent notification = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(notification);
                    return true;
                }
                // Only geo links with the 0,0 prefix are handed to a maps app here. Other geo
                // links fall through to the known-site check.
                if(url.startsWith("geo:0,0?")){
                    Intent notification = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(notification);
                    return true;
                }
                if(url.startsWith("mailto:")){
                    Intent notification = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(notification);
                    return true;
                }
                
                if(url.startsWith("itriagelocations:") || url.startsWith("talriliaLocations:")) {
                    // The legacy or current locations prefix is replaced with the portal host,
                    // giving a results URL. The grouping parameter is removed before the fetch,
                    // and the URL-encoded URL is logged as the clickstream label.
                    String providersListUrl = url.startsWith("itriagelocations:") ? url.replaceFirst("itriagelocations:", "https://www.providerportal.example"): url.replaceFirst("talriliaLocations:", "https://www.providerportal.example");
                    providersListUrl = providersListUrl.replaceFirst("group_by_location=true", "");
                    mProvidersHandler = new ProvidersHandler();
                    new FetchProvidersProgressThread(mProvidersHandler, providersListUrl).start();
                    TalriliaHelper.logClickstreamEvent(getContentResolver(), mSessionId, "map_results", 0L, URLEncoder.encode(providersListUrl), "");
                    return true;
                }
                
                if (url.startsWith("talriliaDirections:") || url.startsWith("itriagedirections:")) {
                	if (url.startsWith("itriagedirections:")) {
                		// URLDecoder turns %XX escapes back into characters and '+' into spaces,
                		// so the JSON payload reaches the parser as plain text.
                		showDirections(URLDecoder.decode(url), "itriagedirections:");
                	} else {
                		showDirections(URLDecoder.decode(url), "talriliaDirections:");
                	}
                	return true;
                }
                
                if (url.startsWith("talriliaNavigation:")) {
                	showNavigation(URLDecoder.decode(url));
                    return true;
                }
        
                if (url.startsWith("talriliaContacts:")) {
                    addProvider(URLDecoder.decode(url));
                    return true;
                }  
                
                if (url.startsWith("talriliaCall:")) {
                    callProvider(URLDecoder.decode(url), "talriliaCall:");
                    return true;
                }
                
                if (url.startsWith("itriagecall:")) {
                    callProvider(URLDecoder.decode(url), "itriagecall:");
                    return true;
                }
                
                if (url.startsWith("talriliaAppointment:")) {
                    // Passed without decoding; only the numeric tail after the last slash is used.
                    launchBookAppointment(url);
                    return true;
                }
                
                // URLs outside the known sites are opened externally
                if (!isKnownSiteUrl(url)) {
                	Log.d("MARK", "https://wellnesspartner.example");
                	Log.d("MARK", url);
                	Log.d("MARK", url.matches("https://.*.providerportal.example.*") + "");
                	Log.d("MARK", url.matches("https://.*wellnesspartner.example.*") + "");
                	Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    return true;
                }
            }
            // Reached only when the WebView will load the URL itself, so Back on a saved-providers
            // page steps through history again.
            shouldFinishOnBack = false;
            return false;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            setProgressBarIndeterminateVisibility(false);
            
            // determine whether the resulting web view is of type physician or specialty
            boolean visible = determineResultingWebView(url);
            
            LinearLayout layout = (LinearLayout) findViewById(R.id.header);
            layout.setVisibility(visible ? View.VISIBLE : View.GONE);

            mSortOptions.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (mSortOptions != null) {
                mSortOptions.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showSortOptions();
                    }
                });
            }
            
            mMapOption = (Button) findViewById(R.id.map_option_btn);
            mMapOption.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (mMapOption != null) {
                mMapOption.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showMapView();
                    }
                });
            }
            
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	
        	// Shows the spinner until onPageFinished hides it. The visibility result computed here
        	// is not used; only onPageFinished applies it.
        	setProgressBarIndeterminateVisibility(true);
        	
        	// determine whether the specified web view is of type physician or specialty
			determineResultingWebView(url);

			super.onPageStarted(view, url, favicon);

			mIsMapViewInvoked = false;
		}
        
    }
    
	/**
	 * Builds a base URL without a sort_by parameter and offers Featured or Distance sorting.
	 * Example: "?q=a&sort_by=distance&x=1" is renamed to "?q=a&default_sort=distance&x=1" and not
	 * cut, so Featured loads "...&x=1&sort_by=featured". Example: "?q=a&sort_by=carematch&x=1" is
	 * not renamed and is cut to "?q=a".
	 */
	final void showSortOptions() {
		// Runs first so the base URL carries the specialties parameter.
		addMedicalSpecialty();
		mSortBaseUrl = mUrl;

		// convert url to this format: "&default_sort="
		if (mSortBaseUrl.indexOf("&sort_by=carematch") == -1 && mSortBaseUrl.indexOf("&sort_by=") > 0) 
			mSortBaseUrl = mSortBaseUrl.replaceFirst("&sort_by=", "&default_sort=");
		int currentSortByIndex = mSortBaseUrl.indexOf("&sort_by=");
		if (currentSortByIndex > 0) {
			mSortBaseUrl = mSortBaseUrl.substring(0, currentSortByIndex);
		}

		if (mSortBaseUrl.indexOf("format=") == -1)
			mSortBaseUrl = String.format("%s", mSortBaseUrl);

		// Captured as a final copy because the dialog listener runs later, after mSortBaseUrl may
		// have been rebuilt.
		final String logClickstreamProviderDetail = mSortBaseUrl;
		List<Map<String, String>> sortOptionsList = new ArrayList<Map<String, String>>();
		Map<String, String> sortOption;
	
	    // The list order gives the dialog positions used in the switch below: 0 is Featured and 1
	    // is Distance.
	    sortOption = new HashMap<String, String>();
	    sortOption.put("icon", String.valueOf(R.drawable.carematch_featured));
	    sortOption.put("name", getString(R.string.featured_text));
	    sortOptionsList.add(sortOption);
	
	    sortOption = new HashMap<String, String>();
	    sortOption.put("icon", String.valueOf(R.drawable.carematch_distance));
	    sortOption.put("name", getString(R.string.distance_text));
	    sortOptionsList.add(sortOption);
	    
	    SimpleAdapter adapter = new SimpleAdapter(this, sortOptionsList, R.layout.one_line_list_item_with_image, new String[] { "icon", "name", }, new int[] {
	            R.id.image1, R.id.text1 });
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	dialog.dismiss();
		            switch (which) {
		                case 0:// Featured
	                		mWebView.loadUrl(String.format(SORT_BY_STR, logClickstreamProviderDetail, "featured"));
	                		captureData("basic_sort", 0, "basic_featured", String.format(NETWORK_STR, "Off"));
	                		break;
		                case 1:// Distance
	                		mWebView.loadUrl(String.format(SORT_BY_STR, logClickstreamProviderDetail, "distance"));
	                		captureData("basic_sort", 0, "basic_distance", String.format(NETWORK_STR, "Off"));
		                	break;
		                default:
		                    break;
		            }
		            
		            
		        }
		    });
		    final AlertDialog alert = builder.create();
		    alert.show();
	}
	
	private static boolean isKnownSiteUrl(String url) {
		Uri uri = Uri.parse(url);
		if (!"https".equalsIgnoreCase(uri.getScheme())) {
			return false;
		}
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("providerportal.example") || host.endsWith(".providerportal.example")
				|| host.equals("wellnesspartner.example") || host.endsWith(".wellnesspartner.example");
	}

	/**
	 * The first matching rule wins, so the order matters. Example:
	 * ".../api/v1/medical_providers.native_webkit?search_model=physicians&insurance_carrier_id=5"
	 * gives false, and without the carrier id it gives true. "/medical_providers?..." gives true,
	 * but the "/medical_providers.native_webkit" form is caught earlier and gives false.
	 */
	private boolean determineResultingWebView(String url) {
		boolean visible = false;

        if(url.contains("search_model=physicians")) {
            if (!url.contains("/api/v1/medical_providers.native_webkit") || !url.contains("insurance_carrier_id=")) {
                visible = true;
            }
        } else if(url.contains("search_model=medical_facilities")) {
            visible = true;
        } else if(url.contains("category_slugs")) {
            visible = true;
        } else if (url.contains("/search/sub_specialty")) {
            visible = false;
        } else if (url.contains("/medical_providers.native_webkit") || url.contains("/search/providers") || url.contains("/api/v1/medical_providers")) {
            visible = false;
        } else if (url.contains("/medical_providers")) {
        	visible = true;
        }
		
		return visible;
	}

	/**
	 * Copies the medical_specialty value into a specialties parameter when none exists. Example:
	 * "?medical_specialty=cardio&lat=1" gains "&specialties=cardio". Any URL containing the text
	 * "specialties=" counts as already set.
	 */
	private void addMedicalSpecialty() {
		int indexOfSpecs = mUrl.indexOf("medical_specialty=");
		if (indexOfSpecs != -1 && !mUrl.contains("specialties=")) {
			int nextAmpersand = mUrl.indexOf("&", indexOfSpecs);
			if (nextAmpersand == -1) {
				nextAmpersand = mUrl.length();
			}
			mUrl = mUrl + "&specialties=" + mUrl.substring(indexOfSpecs + "medical_specialty=".length(), nextAmpersand);
		}
	}
	
	/**
	 * Appends facility category 12 to home-health-care category URLs that do not yet carry a
	 * facility category.
	 */
	private String setMedicalCategoryIfNotSet() {
		if (mUrl.indexOf("category_slugs[]=home-health-care") != -1 && !mUrl.contains("medical_facility_categories=")) {
			mUrl = mUrl + "&medical_facility_categories=12";
	    }
		return mUrl;
	}
	
	/**
	 * Adds whichever of the two specialty parameters is missing and records the value in
	 * specialty. Example: "?specialties=derm" gains "&medical_specialty=derm". Example:
	 * "?medical_specialty=cardio" gains "&specialties=cardio", and the second block is then
	 * skipped because medical_specialty is present. A URL is returned unchanged only when both
	 * parameters or neither are present.
	 */
	private String addMedicalSpecialtyIfNotSet(String url) {
		int indexOfSpecs = url.indexOf("medical_specialty=");
		if (indexOfSpecs != -1 && !url.contains("specialties=")) {
			int nextAmpersand = url.indexOf("&", indexOfSpecs);
			if (nextAmpersand == -1) {
				nextAmpersand = url.length();
			}
			this.specialty = url.substring(indexOfSpecs + "medical_specialty=".length(), nextAmpersand);
			url = url + "&specialties=" + this.specialty;
		}
		indexOfSpecs = url.indexOf("specialties=");
		if (indexOfSpecs != -1 && !url.contains("medical_specialty=")) {
			int nextAmpersand = url.indexOf("&", indexOfSpecs);
			if (nextAmpersand == -1) {
				nextAmpersand = url.length();
			}
			this.specialty =  url.substring(indexOfSpecs + "specialties=".length(), nextAmpersand);
			url = url + "&medical_specialty=" + url.substring(indexOfSpecs + "specialties=".length(), nextAmpersand);
		}
		return url;
	}
	
	/**
	 * Reads the specialties value from mUrl and requests the sub-specialty JSON for it. The
	 * request needs both a non-empty specialty and a non-empty latitude. The flag is set only in
	 * onDecodeJson, so after a remote exception the next call tries again.
	 */
	private void doesSpecialtyHaveSubSpecialties() {
		if (!mSubSpecialtiesChecked) {
			int indexOfSpecs = mUrl.indexOf("specialties=");
			if (indexOfSpecs != -1) {
				int nextAmpersand = mUrl.indexOf("&", indexOfSpecs);
				if (nextAmpersand == -1) {
					nextAmpersand = mUrl.length();
				}
				this.specialty = mUrl.substring(indexOfSpecs + "specialties=".length(), nextAmpersand);
			}
			if (!this.specialty.equalsIgnoreCase("") && mLatitude.compareTo("") != 0) {
				String subSpecialtyUrl = String.format("%s%s%s", "https://www.providerportal.example",
						"/search/sub_specialty.json?categories[]=4&medical_specialty=", this.specialty);
		        subSpecialtyUrl = subSpecialtyUrl.concat(String.format("&lat=%s&lng=%s", mLatitude, mLongitude));
		        RemoteUtil.getJsonFromUrl(subSpecialtyUrl, new RemoteUtil.JsonListener() {

					@Override
					public void onDecodeJson(String jsonStr, JSONObject subSpecialtyJson, int resultStatus, String language) {
						JSONArray list = null;
				    	try {
							list = subSpecialtyJson.getJSONArray("sub_specialties");
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    	if (list.length() != 0) {
				    	}
				    	mSubSpecialtiesChecked = true;
					}
					
					@Override
					public void onRemoteException(Exception e) {

					}

				});
			}
		}
	}
	
}
