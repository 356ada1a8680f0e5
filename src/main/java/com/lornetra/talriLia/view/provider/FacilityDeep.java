/*
 * Shows the detail screen for one medical facility. onCreate reads the provider ID and location
 * from the intent, starts an asynchronous lookup of whether the signed-in member has saved this
 * facility, and fetches the facility; when a member is signed in, it loads co-brand data first.
 * Both results go to mDeliverable under the keys "item" and "facility", and its run method calls
 * layout, which fills the views, wires the buttons and appends the contact block. Saving goes
 * through ProviderSavedDetail and returns via onActivityResult, which restarts this screen.
 * Unsaving flags the stored item deleted and then starts a sync service.
 */
package com.lornetra.talriLia.view.provider;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.appboy.Appboy;
import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.AppointmentActivity;
import com.lornetra.talriLia.CoBrand;
import com.lornetra.talriLia.CoBrandData;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.OpenAppointmentActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.FacilityDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Button;
import com.lornetra.talriLia.providers.models.Facility;
import com.lornetra.talriLia.providers.models.Provider;
import com.lornetra.talriLia.providers.utility.ProviderHelper;
import com.lornetra.talriLia.ui.common.RemoteImageView;
import com.lornetra.talriLia.utility.Deliverable;
import com.lornetra.talriLia.utility.Inflection;
import com.lornetra.talriLia.utility.Measurements;
import com.lornetra.talriLia.utility.Strings;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

public class FacilityDeep extends TalriliaBaseActivity {
    ProgressBar mProgress;
    ProviderManager mManager;
    LayoutInflater mInflater;
    /**
     * ID read from the PROVIDER_ID extra; 0 means none was given and triggers the toast and back
     * navigation in onCreate.
     */
    int mProviderId;
    /**
     * Time in milliseconds of the last accepted click, shared by the map, call, save, edit and
     * booking button handlers. An accepted click on any of them makes all of them ignore clicks
     * for the next second. It starts at 0, so the first click always passes.
     */
    long mLastClickTime;
    /**
     * Saved facility found by getSavedItem, or null; unsaveProvider flags this item as deleted and
     * reads its ID for analytics.
     */
    FacilityDataItem mDataItem;

    Intent mIntent;
    Bitmap mProviderImage;
    /**
     * Location from the intent extras, 0 when absent; passed to ProviderManager and forwarded to
     * the check-in screen.
     */
    double mLat;
    double mLng;
    /**
     * Whether the facility is currently saved for this member; drives the label and icon in
     * toggleSaveState and the branch the save button takes.
     */
    boolean mSaved = false;
    /**
     * Set once under mLock, so only the first database result is stored and delivered.
     */
    boolean mItemFetched = false;
    /**
     * True when the screen was started with the continue extra, which reloadAndContinue sets after
     * a login; the save flow then resumes by itself once the layout is built.
     */
    boolean mContinue = false;

    /**
     * Volley queue used for the appointment-book lookups made by booking buttons.
     */
    RequestQueue mQueue;

    /**
     * Assigned in layout, so toggleSaveState can only run after layout has looked these views up.
     */
    TextView mSaveText;
    ImageView mSaveIcon;

    ScrollView mScrollView;
    /**
     * Guards mItemFetched and mDataItem inside the database callback.
     */
    final Object mLock = new Object();
    /**
     * Sent with the facility request; it holds the member ID only when co-brand data arrived,
     * otherwise null.
     */
    String mFamilyMemberCoBrandId;
    /**
     * Co-brand data for the signed-in member, or null; layout needs it to show the network tier
     * badge.
     */
    CoBrandData mCoBrand;

    /**
     * Collects the two asynchronous results: getSavedItem delivers the saved item under "item" and
     * the facility fetch delivers under "facility". run reads both from the map it is given and
     * builds the screen.
     */
    Deliverable mDeliverable = new Deliverable(2) {
        @Override
        public void run(Map<String,Object> map) {
            // mSaved is only touched when the key exists; a delivered null item still counts as
            // present and makes mSaved false.
            if (map.containsKey("item")) {
                FacilityDeep.this.mSaved = (map.get("item") != null);
            }
            FacilityDeep.this.layout((Facility) map.get("facility"));
            // After a login started from the save button, the restarted screen repeats the save
            // here, so the user need not tap again.
            if (FacilityDeep.this.mContinue) {
                saveProvider();
            }
        };
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.provider_facility_deep);

        mProgress = (ProgressBar) findViewById(R.id.progress);
        mScrollView = (ScrollView) findViewById(R.id.provider_scroll);

        // These are the extras that reload and reloadAndContinue pass. Those carry only the ID and
        // image (plus continue), so a reloaded screen reads latitude and longitude as 0.
        mIntent = getIntent();
        mProviderId = mIntent.getIntExtra("PROVIDER_ID", 0);
        mProviderImage = mIntent.getParcelableExtra("PROVIDER_IMAGE");
        mLat = mIntent.getDoubleExtra("LATITUDE", 0);
        mLng = mIntent.getDoubleExtra("LONGITUDE", 0);
        mContinue = mIntent.getBooleanExtra("continue", false);

        if (mProviderId == 0) {
            Toast.makeText(this, "No provider ID was given",
                    Toast.LENGTH_SHORT).show();
            onBackPressed();
        }

        // Starts the saved-item lookup before the facility fetch; the two run independently and
        // meet in mDeliverable.
        getSavedItem(mProviderId);

        mManager = new ProviderManager(new NetworkManager(this),
                                                        "https://www.care-finder.example",
                                                        mLat, mLng);
        mQueue = Volley.newRequestQueue(this);

        mInflater = getLayoutInflater();

        // A null member ID means no one is signed in, so the co-brand step is skipped and the
        // facility is fetched with a null co-brand ID.
        final String memberId = AuthCore.getInstance().getMemberId();
        final Runnable fetchProvider = new Runnable() {
            @Override
            public void run() {
                mManager.getFacility(mProviderId, mFamilyMemberCoBrandId, new ProviderManager.FacilityListener() {
                    @Override
                    public void onFacilityReceived(Facility facility) {
                        // Hands the facility to mDeliverable, whose run performs the layout.
                        mDeliverable.deliver("facility", facility);
                    }

                    @Override
                    public void onException(Exception e) {
                        // Any fetch error closes the screen; the toast still uses this activity as
                        // its context.
                        finish();
                        Toast.makeText(FacilityDeep.this,
                                "Unable to find provider", Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        if (memberId == null) {
            fetchProvider.run();
        } else {
            final CoBrand coBrand = CoBrand.getInstance(this, memberId, "https://www.care-finder.example");
            coBrand.getData(new CoBrand.Listener() {
                @Override
                public void onCoBrandReceived(CoBrandData data, boolean delayed) {
                    mCoBrand = data;
                    // The member ID is sent as the co-brand ID with the facility request only when
                    // co-brand data exists.
                    mFamilyMemberCoBrandId = mCoBrand == null ? null : memberId;
                    fetchProvider.run();
                }

                @Override
                public void onException(Exception e) {
                    // A co-brand failure is only logged; the facility is still fetched, with
                    // mFamilyMemberCoBrandId left null and therefore no tier badge.
                    e.printStackTrace();
                    fetchProvider.run();
                }
            });
        }
    }

    /**
     * Each time the screen comes to the front, the view is reported to the tracking, AppBoy and
     * analytics services and the scroll position returns to the top.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Elleno event reporting:
        EllenoTrackingManager.uploadPurchase(mContext, EllenoTrackingManager.PurchaseEvent.EVENT4, 0, "USD");

        // AppBoy event reporting:
        AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this,
                "facility_viewed", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
                    @Override
                    public void onCustomLogWithOptionalTestingSupportCompleted() {
                        // The AppBoy event is logged only once the wrapper signals completion.
                        Appboy.getInstance(FacilityDeep.this).logCustomEvent(
                                "facility_viewed");
                    }
                });

        // Analytics event reporting:
        AnalyticsService.showFacilityDetailScreen(this, Long.toString(mProviderId));

        // findViewById returns null when the layout lacks the scroll view, hence the check.
        if (mScrollView != null) {
            mScrollView.scrollTo(0, 0);
        }
    }

    /**
     * Runs after a login, such as one prompted by the save button. The screen restarts with
     * continue set, so the save runs once the new instance has laid out.
     */
    @Override
    public void onAccountLogin(TalriliaUser user, Map<String,String> patient, CookieStore cookies) {
        super.onAccountLogin(user, patient, cookies);
        reloadAndContinue();
    }

    /**
     * Every result lands here whatever its request code; RESULT_OK is taken as saved before the
     * screen restarts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mSaved = resultCode == Activity.RESULT_OK;
        reload();
    }

    /**
     * Restarts this screen as a new instance and finishes the current one, so the saved state and
     * the facility are read again from scratch; only the ID and image are passed on.
     */
    private void reload() {
        Intent intent = new Intent(mContext, FacilityDeep.class);
        intent.putExtra("PROVIDER_ID", mProviderId);
        intent.putExtra("PROVIDER_IMAGE", mProviderImage);

        startActivity(intent);
        finish();
    }

    /**
     * Same restart as reload, but with continue set to true, which makes mDeliverable call
     * saveProvider after layout.
     */
    private void reloadAndContinue() {
        Intent intent = new Intent(mContext, FacilityDeep.class);
        intent.putExtra("PROVIDER_ID", mProviderId);
        intent.putExtra("PROVIDER_IMAGE", mProviderImage);
        intent.putExtra("continue", true);

        startActivity(intent);
        finish();
    }

    /**
     * Keeps mSaved and the save button's label and icon in step; needs layout to have assigned
     * mSaveText and mSaveIcon.
     */
    private void toggleSaveState(boolean saved) {
        mSaved = saved;
        if (saved) {
            mSaveText.setText("Unsave");
            mSaveIcon.setImageResource(R.drawable.btn_provider_saved);
        } else {
            mSaveText.setText("Save");
            mSaveIcon.setImageResource(R.drawable.btn_provider_unsaved);
        }
    }

    /**
     * Reads the member's saved facility documents asynchronously and picks the one whose ID equals
     * id.
     */
    private void getSavedItem(final int id) {
        DocumentDatabase db = new DocumentDatabase(this);
        PreferenceManager.getDefaultSharedPreferences(this);
        final String key = AuthCore.getInstance().getMemberId();
        MyTalriliaDataItem.MyTalriliaDataItemListener listener = new MyTalriliaDataItem.MyTalriliaDataItemListener() {
            @Override
            public void onDocumentsRead(List<MyTalriliaDataItem> itemList) {

                synchronized (mLock) {
                    FacilityDataItem dataItem = null;
                    // An empty list or a null first entry leaves dataItem null, which later marks
                    // the facility as not saved.
                    if ( itemList.size() > 0 && itemList.get(0) != null ) {
                        // If several items share the ID, the last one in the list wins.
                        for (MyTalriliaDataItem item : itemList) {
                            if ((item instanceof FacilityDataItem) &&
                                    (((FacilityDataItem) item).getId() == id)) {
                                dataItem = (FacilityDataItem) item;
                            }
                        }
                    }
                    // Only the first callback is stored and delivered; a repeated callback leaves
                    // the stored item alone.
                    if (!mItemFetched) {
                        mItemFetched = true;
                        mDataItem = dataItem;
                        // Delivered even when null, so the deliverable still receives an "item"
                        // entry.
                        mDeliverable.deliver("item", dataItem);
                    }
                }
            }

            @Override
            public void onNoKey1() {
                // Only logs; nothing is delivered under "item" on this path.
                Log.e("FacilityDeep", "No key available");
            }
        };

        // The member ID serves as the database key; when no one is signed in it is null.
        db.getSavedDataItemsAsync(key, MyTalriliaDocument.DOCUMENT_TYPE.FACILITY, listener);
    }


    /**
     * Marks the facility saved locally and opens ProviderSavedDetail for it; the outcome returns
     * through onActivityResult, which restarts the screen.
     */
    final void saveProvider() {
        mSaved = true;
        MyTalriliaDocument.DOCUMENT_TYPE type = MyTalriliaDocument.DOCUMENT_TYPE.FACILITY;
        Intent intent = new Intent(this, ProviderSavedDetail.class);
        intent.putExtra("documentType", type.toString());
        // The int ID is widened to long for the itemId extra.
        intent.putExtra("itemId", (long) mProviderId);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Request code passed when ProviderSavedDetail is launched for a result.
     */
    static final int REQUEST_CODE = 1232345;

    /**
     * Flips the button to Save at once, then flags mDataItem as deleted in the local database
     * under the member's key; the UI change does not wait for the database.
     */
    final void unsaveProvider() {

        toggleSaveState(false);
        DocumentDatabase db = new DocumentDatabase(this);
        PreferenceManager.getDefaultSharedPreferences(this);
        final String key = AuthCore.getInstance().getMemberId();
        DocumentDatabase.DatabaseChangeListener listener = new DocumentDatabase.DatabaseChangeListener() {
            @Override
            public void onChangeCompleted() {
                // After the delete flag is stored, a sync intent with command 1 goes to
                // MyTalriliaDocumentService and the unsave is reported to analytics.
                Intent intent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class);
                intent.putExtra("command", 1);
                startService(intent);
                // Relies on mDataItem having been set by getSavedItem.
                AnalyticsService.trackFacilityUnsaved(getApplicationContext(), Long.toString(mDataItem.getId()) );
            }

            @Override
            public void problem() {
                // On failure only a log line is written, and the button keeps showing Save.
                Log.i("FacilityDeep", "Unable to remove facility");
            }
        };
        db.flagDataItemAsDeleted(MyTalriliaDocument.DOCUMENT_TYPE.FACILITY, mDataItem, key, listener);
    }

    /**
     * Opens an external map app on a geo URI that queries the facility's address. Uri.encode
     * escapes the address, so "12 Main St, Town" becomes 12%20Main%20St%2C%20Town inside the q
     * parameter.
     */
    final void doMapClick(Facility facility) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK starts the map app in its own task rather than on this activity's stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        String addr = ProviderHelper.buildAddress(facility, false);
        String query = String.format("geo:0,0?f=d&q=%s", Uri.encode(addr));
        intent.setData(Uri.parse(query));
        startActivity(intent);
    }

    /**
     * Opens the dialer through a tel: URI built from the facility's phone, e.g. tel:555-0100;
     * placing the call is left to the user.
     */
    final void doCallClick(Facility facility) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setData(Uri.parse(String.format("tel:%s", facility.getPhone())));
        startActivity(intent);
    }

    final void layout(final Facility facility) {
        // Logs the screen view with the premium flag appended, e.g. premium_status=true.
        captureData(ProviderClicks.FACILITY_DEEP_VIEW,
                   mProviderId, "", "premium_status="+
                                        facility.isPremium());
        mProgress.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);

        final RemoteImageView img = (RemoteImageView) findViewById(R.id.provider_image);
        final View imgWrapper = findViewById(R.id.provider_image_wrapper);
        final View imgProgress = findViewById(R.id.provider_image_progress);
        TextView facilityName = (TextView) findViewById(R.id.provider_name);
        TextView facilitySubCategory = (TextView) findViewById(R.id.provider_subcategory);
        TextView tagLine = (TextView) findViewById(R.id.provider_tagline);
        TextView erWaitTime = (TextView) findViewById(R.id.provider_wait_time);

        View mapDir = findViewById(R.id.provider_map_directions_button);
        View call = findViewById(R.id.provider_call_button);
        View save = findViewById(R.id.provider_save_button);
        mSaveIcon = (ImageView) findViewById(R.id.provider_save_icon);
        mSaveText = (TextView) findViewById(R.id.provider_save_text);

        // Buttons container
        ViewGroup contactWrapper = (ViewGroup) findViewById(R.id.provider_contact_wrapper);
        final TextView url = (TextView) findViewById(R.id.provider_url);
        LinearLayout buttons =
                (LinearLayout) findViewById(R.id.provider_button_container);
        WebView premium =
                (WebView) findViewById(R.id.provider_premium_content);

        View edit = findViewById(R.id.provider_edit);
        View editButton = findViewById(R.id.provider_edit_button);

        facilityName.setText(facility.getName());

        // With no subcategories the view keeps its layout visibility. Each name goes through
        // Inflection.singularize and the results are joined with ", ", so three names give "A, B,
        // C".
        if (facility.getSubCategories().size() > 0) {
            facilitySubCategory.setVisibility(View.VISIBLE);

            List<String> categories = new ArrayList<String>();
            for (String sub : facility.getSubCategories()) {
                categories.add(Inflection.singularize(sub));
            }
            facilitySubCategory.setText(Strings.joinString(categories, ", "));
        }

        if (!TextUtils.isEmpty(facility.getTagline())) {
            // The tagline may contain HTML, which is rendered as styled text.
            tagLine.setText(Html.fromHtml(facility.getTagline()));
        } else {
            tagLine.setVisibility(View.GONE);
        }



        // Premium facilities get the logo, website, HTML content and booking buttons; all others
        // get only the edit-listing link.
        if (facility.isPremium()) {
            /*****
             ** PREMIUM SETTINGS
             *****/

            // Image
            imgProgress.setVisibility(View.VISIBLE);
            // The logo stays invisible behind a spinner until the remote image arrives.
            img.setVisibility(View.INVISIBLE);
            imgWrapper.setVisibility(View.VISIBLE);
            img.setImageLoadedListener(new RemoteImageView.ImageLoadedListener() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    imgProgress.setVisibility(View.GONE);
                    // The logo is 80dp wide and its height keeps the bitmap's aspect ratio: if
                    // 80dp converts to 160 pixels, a 300×150 bitmap becomes 160×80.
                    int w = (int) Measurements.convertDpToPixels(80.0, mContext);
                    int h =
                            (int) ((((double) bitmap.getHeight()) / bitmap.getWidth()) * w);
                    // The wrapper and the image take the same size, so no blank space is left
                    // around the logo.
                    imgWrapper.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                    img.setLayoutParams(new FrameLayout.LayoutParams(w,h));
                    img.setImageBitmap(bitmap);
                    img.setVisibility(View.VISIBLE);
                }

                @Override
                public void onException(Exception e) {
                    // A failed load hides the whole logo area.
                    imgProgress.setVisibility(View.GONE);
                    imgWrapper.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            });
            img.setImageURI(facility.getLogoUrl());

            if (TextUtils.isEmpty(facility.getWebsite())) {
                url.setVisibility(View.GONE);
            } else {
                url.setText(facility.getWebsite());
            }

            String premiumContent = facility.getPremiumContent();
            if (TextUtils.isEmpty(facility.getPremiumContent())) {
                premium.setVisibility(View.GONE);
            } else {
                // Literal backslash-n pairs are removed before the remaining backslashes; in the
                // other order each pair would leave a stray n. For the text a\nb\"c, with each
                // backslash a literal character, this yields ab"c.
                premiumContent = premiumContent.replace("\\n", "");
                premiumContent = premiumContent.replace("\\", "");
                // loadData renders the cleaned HTML inline as UTF-8, and SINGLE_COLUMN lays it out
                // in a single column.
                premium.loadData(premiumContent, "text/html; charset=UTF-8", null);
                premium.setVerticalScrollBarEnabled(false);
                premium.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            }

            // Premium listings hide the edit-listing link.
            edit.setVisibility(View.GONE);

        } else {
            /*****
             ** NON-PREMIUM SETTINGS
             *****/

            // Image
            imgWrapper.setVisibility(View.GONE);

            // Website
            url.setVisibility(View.GONE);

            // Buttons
            buttons.setVisibility(View.GONE);

            // Premium content view
            premium.setVisibility(View.GONE);

            // Edit views
            edit.setVisibility(View.VISIBLE);
        }

        // The wait-time view may be missing from the layout, hence the null check. Wait times are
        // joined one per line, so two entries show on two lines. A null list, or entries that are
        // all empty strings, leave s empty.
        if (erWaitTime != null) {
            String s = "";
            if (facility.getErWaitTimes() != null) {
                boolean start = true;
                for (Provider.WaitTime w : facility.getErWaitTimes()) {
                    if (!start) {
                        s += "\n";
                    }
                    start = false;
                    s += w.getWaitTime();
                }
                erWaitTime.setText(s);
                erWaitTime.setVisibility(View.VISIBLE);
                
            }
            // Runs whether or not the list exists, so an empty result always ends with the view
            // hidden.
            if (s.isEmpty()) {
                erWaitTime.setVisibility(View.GONE);
            }
        }

        // Map button: clicks within a second of the last accepted click are dropped.
        mapDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mLastClickTime != 1 && 
                     System.currentTimeMillis() - mLastClickTime < 1000 ) {
                    // Woah, slow down there!
                    return;
                }
                // The time is stored before the work, so a quick second tap is ignored.
                mLastClickTime = System.currentTimeMillis();

                // Analytics event reporting:
                AnalyticsService.showFacilityMappedScreen(getApplicationContext(), Long.toString(mProviderId) );

                // Logged with the directions action, after AnalyticsService has already been told
                // above.
                captureData(ProviderClicks.FACILITY_DEEP_VIEW,
                            mProviderId, "directions", "premium_status="+
                                        facility.isPremium());

                // AppBoy event reporting:
                AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(FacilityDeep.this,
                        "facility_mapped", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
                            @Override
                            public void onCustomLogWithOptionalTestingSupportCompleted() {
                                Appboy.getInstance(FacilityDeep.this).logCustomEvent(
                                        "facility_mapped");
                                // The map opens only from the AppBoy completion callback, so it
                                // depends on that callback firing.
                                doMapClick(facility);
                            }
                        });
            }
        });

        // Call button: same debounce and reporting chain as the map button, ending in doCallClick.
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mLastClickTime != 1 && 
                     System.currentTimeMillis() - mLastClickTime < 1000 ) {
                    // Woah, slow down there!
                    return;
                }
                mLastClickTime = System.currentTimeMillis();

                // Analytics event reporting:
                AnalyticsService.trackFacilityCalled(getApplicationContext(), Long.toString(mProviderId));
                captureData(ProviderClicks.FACILITY_DEEP_VIEW,
                            mProviderId, "call", "premium_status="+
                                        facility.isPremium());

                // AppBoy event reporting:
                AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(FacilityDeep.this,
                        "facility_clicked_to_call", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
                            @Override
                            public void onCustomLogWithOptionalTestingSupportCompleted() {
                                Appboy.getInstance(FacilityDeep.this).logCustomEvent(
                                        "facility_clicked_to_call");
                                doCallClick(facility);
                            }
                        });
            }
        });

        // Sets the save button from whatever mSaved holds when layout runs, which reflects the
        // saved-item lookup once that has been delivered.
        toggleSaveState(mSaved);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mLastClickTime != 1 && 
                     System.currentTimeMillis() - mLastClickTime < 1000 ) {
                    // Woah, slow down there!
                    return;
                }
                mLastClickTime = System.currentTimeMillis();

                // When AppointmentSettingHelper.isActiveLoginSessionLow returns false, the login
                // prompt is shown instead. After login, onAccountLogin restarts the screen with
                // continue set, which repeats the save.
                if (!AppointmentSettingHelper.isActiveLoginSessionLow()) {
                    showLoginPrompt();
                } else {
                    // The current mSaved picks the action, so each accepted tap toggles between
                    // save and unsave.
                    boolean unsave = mSaved;
                    if (unsave) {
                        captureData(ProviderClicks.FACILITY_DEEP_VIEW,
                                    mProviderId, "unsave", "premium_status="+
                                        facility.isPremium());
                        unsaveProvider();
                    } else {
                        captureData(ProviderClicks.FACILITY_DEEP_VIEW,
                                    mProviderId, "save", "premium_status="+
                                        facility.isPremium());
                        saveProvider();
                    }
                }
            }
        });

        // Opens EditListing for this ID, typed as a medical facility.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mLastClickTime != 1 && 
                     System.currentTimeMillis() - mLastClickTime < 1000 ) {
                    // Woah, slow down there!
                    return;
                }
                mLastClickTime = System.currentTimeMillis();

                captureData(ProviderClicks.FACILITY_DEEP_VIEW,
                            mProviderId, "edit_listing", "premium_status="+
                                        facility.isPremium());
                Intent intent = new Intent(mContext, EditListing.class);
                intent.putExtra("type", ProviderManager.ProviderType.medical_facilities);
                intent.putExtra("id", mProviderId);
                startActivity(intent);
            }
        });

        // Logs a website event on every touch event of the URL view, so one tap can log more than
        // once, e.g. on press and on release. Returning false leaves the event to the TextView's
        // own handling.
        url.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                captureData(ProviderClicks.FACILITY_DEEP_VIEW,
                            mProviderId, "website", "premium_status="+
                                        facility.isPremium()+"&URL="+
                                        url.getText());
                return false;
            }
        });

        // One inflated button per entry; a null or empty list hides the container.
        if (facility.getButtons() != null && facility.getButtons().size() > 0) {
            buttons.setVisibility(View.VISIBLE);
            for (final Button button : facility.getButtons()) {
                View v = mInflater.inflate(R.layout.provider_button, null);

                TextView tv = (TextView) v.findViewById(R.id.provider_button);
                TextView sub = (TextView) v.findViewById(R.id.provider_button_subtext);
                // The label is HTML from getFullText; the content description reads "<text> with
                // <facility name> <subtext>" for screen readers.
                tv.setText(Html.fromHtml(button.getFullText(ProviderManager.ProviderType.medical_facilities)));
                tv.setContentDescription(String.format("%s with %s %s", button.getText(), facility.getName(), button.getSubtext()));
                // The subtext view only appears when there is subtext.
                if (!TextUtils.isEmpty(button.getSubtext())) {
                    sub.setVisibility(View.VISIBLE);
                    sub.setText(button.getSubtext());
                }

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ( mLastClickTime != 1 && 
                             System.currentTimeMillis() - mLastClickTime < 1000 ) {
                            // Woah, slow down there!
                            return;
                        }
                        mLastClickTime = System.currentTimeMillis();

                        // A fresh intent is built on each click; the appointment case fills it
                        // later, inside the network response.
                        final Intent intent = new Intent();
                        switch (button.getType()) {
                            case APPOINTMENT:
                                // A book ID of 0 makes the click do nothing.
                                if (button.getAppointmentBookId() != 0) {
                                    // check appointment book url if open version or not
                                    String url = String.format("%s/appointment_books/%d",
                                            "https://www.care-finder.example",
                                            button.getAppointmentBookId());

                                    // A GET of the appointment book, e.g. ending in
                                    // /appointment_books/42 for ID 42; the response decides which
                                    // booking screen opens.
                                    JsonObjectRequest requester = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, (JSONObject) null,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // Reads
                                                    // appointment_book.appointment_setting.appointment_setting.open_appointment;
                                                    // any missing key or wrong type throws and ends in
                                                    // the toast below.
                                                    boolean openAppointment = response.getJSONObject("appointment_book").getJSONObject("appointment_setting")
                                                            .getJSONObject("appointment_setting")
                                                            .getBoolean("open_appointment");
                                                    if (openAppointment) {
                                                        // Open books go to OpenAppointmentActivity along
                                                        // with the site's home URL; the others go to
                                                        // AppointmentActivity.
                                                        intent.setClass(FacilityDeep.this.mContext, OpenAppointmentActivity.class);
                                                        intent.putExtra("HOME_URL","https://www.care-finder.example");
                                                    } else {
                                                        intent.setClass(FacilityDeep.this.mContext, AppointmentActivity.class);
                                                    }
                                                    intent.putExtra("source", "listview");
                                                    // The book ID is widened to long for the extra.
                                                    intent.putExtra("appointment_book_id", (long) button.getAppointmentBookId());
                                                    startActivity(intent);
                                                } catch (Exception e) {
                                                    Toast.makeText(mContext, "The doctor's appointment book could not be found. Please try again later.", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError volleyError) {
                                                // Network or HTTP errors show the same toast as a
                                                // bad response.
                                                volleyError.printStackTrace();
                                                Toast.makeText(mContext, "The doctor's appointment book could not be found. Please try again later.", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    mQueue.add(requester);
                                }
                                break;
                            case CHECK_IN:
                                // Check-in logs the facility's own ID and passes the button URL,
                                // the facility ID and the screen's location to CheckInActivity.
                                captureData(ProviderClicks.CHECK_IN, facility.getId(), "start_check_in", "source=deepview");
                                intent.setClass(mContext, CheckInActivity.class);
                                intent.putExtra("url", button.getUrl());
                                intent.putExtra("PROVIDER_ID", facility.getId());
                                intent.putExtra("LATITUDE", mLat);
                                intent.putExtra("LONGITUDE", mLng);
                                startActivity(intent);
                                break;
                            default:
                                // Any other button type only shows a toast.
                                Toast.makeText(mContext, "Unknown schedule type. " +
                                        "This app may need to be updated to support " +
                                        "this healthcare provider.", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                buttons.addView(v);
            }
        } else {
            buttons.setVisibility(View.GONE);
        }

        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The contact block is inflated separately and appended to contactWrapper at the end of
        // layout.
        View v = inflater.inflate(R.layout.provider_facilily_contact, null);

        TextView tier = (TextView) v.findViewById(R.id.provider_tier);
        TextView address = (TextView) v.findViewById(R.id.provider_address);
        TextView distance = (TextView) v.findViewById(R.id.provider_distance);
        TextView phone = (TextView) v.findViewById(R.id.provider_phone);
        RemoteImageView categoryIcon = (RemoteImageView) v.findViewById(R.id.provider_best_icon);
        TextView categoryName = (TextView) v.findViewById(R.id.provider_best_category);
        // The narrow-network icon and label are handled only when both views exist in the inflated
        // layout.
        boolean narrowNetworkVisible = (categoryIcon != null) && (categoryName != null);

        // The address is built with true for display, while doMapClick builds it with false for
        // the map query.
        address.setText(ProviderHelper.buildAddress(facility, true));
        // %s formats the value from getDistance using its string form.
        distance.setText(String.format("%s", facility.getDistance()));
        phone.setText(facility.getPhone());

        if (tier != null) {
            // The tier badge needs co-brand data, a non-null par status and a tier of 0 or more;
            // otherwise it is hidden.
            if (mCoBrand == null ||
                    facility.isCarrierParStatus() == null ||
                    facility.getCarrierParTier() < 0) {
                tier.setVisibility(View.GONE);
            } else {
                // The tier number indexes the co-brand tier data; its badge colour tints the
                // network_status background and its badge text is shown.
                CoBrandData.TierData tierData = (CoBrandData.TierData) mCoBrand.getTierData().get(facility.getCarrierParTier());
                Drawable background  = mContext.getResources().getDrawable(R.drawable.network_status);
                // getColorFilter multiplies the drawable's colours by the badge colour.
                background.setColorFilter(getColorFilter(tierData.getBadgeColor()));
                tier.setBackgroundDrawable(background);
                tier.setText(tierData.getBadgeText());
                tier.setVisibility(View.VISIBLE);
            }
        }

        ProviderLayoutHelper.setNarrowNetworkCategoryIcon(narrowNetworkVisible, facility,
                categoryIcon, categoryName);

        // Tapping the address maps the facility like the map button, but without the debounce or
        // the AnalyticsService call.
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureData(ProviderClicks.FACILITY_DEEP_VIEW,
                      mProviderId, "address", "premium_status="+
                                        facility.isPremium());

                // AppBoy event reporting:
                AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(FacilityDeep.this,
                        "facility_mapped", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
                            @Override
                            public void onCustomLogWithOptionalTestingSupportCompleted() {
                                Appboy.getInstance(FacilityDeep.this).logCustomEvent(
                                        "facility_mapped");
                                doMapClick(facility);
                            }
                        });
            }
        });

        // Tapping the phone number dials like the call button, but without the debounce or the
        // AnalyticsService call.
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureData(ProviderClicks.FACILITY_DEEP_VIEW,
                       mProviderId, "phone_number", "premium_status="+
                                        facility.isPremium());

                // AppBoy event reporting:
                AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(FacilityDeep.this,
                        "facility_clicked_to_call", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
                            @Override
                            public void onCustomLogWithOptionalTestingSupportCompleted() {
                                Appboy.getInstance(FacilityDeep.this).logCustomEvent(
                                        "facility_clicked_to_call");
                                doCallClick(facility);
                            }
                        });
            }
        });

        // Each call to layout appends another contact block.
        contactWrapper.addView(v);
    }

    /**
     * Builds a filter that scales each pixel's red, green and blue by the given colour's channels
     * and leaves alpha unchanged, so white becomes that colour. For #FF8000 the factors are 1.0,
     * about 0.5 and 0. A null colour returns a plain ColorFilter with no matrix.
     */
    private ColorFilter getColorFilter(String color){
        ColorFilter colorFilter = new ColorFilter();
        if (color != null) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
            int intColor = Color.parseColor(color);
            // The 4×5 matrix is row-major: each row gives one output channel, and the fifth column
            // is an offset that stays 0 here.
            ColorMatrix matrix =
                    new ColorMatrix(new float[]{
                            Color.red(intColor) / 255f,
                            0,
                            0,
                            0,
                            0,
                            0,
                            Color.green(intColor) / 255f,
                            0,
                            0,
                            0,
                            0,
                            0,
                            Color.blue(intColor) / 255f,
                            0,
                            0,
                            0,
                            0,
                            0,
                            1f,
                            0});
            colorFilter = new ColorMatrixColorFilter(matrix);
        }
        return colorFilter;
    }

}
