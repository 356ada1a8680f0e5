/*
 * Shows a paged list of physicians or facilities for the location, category and sort given in the
 * starting intent. Start-up resolves co-brand data for the signed-in member, or uses none, which
 * fills mAvailableSorts and calls preLoadProviders. That requests page 1 for every sort into
 * per-sort caches, and handleLoadedProviders renders the current sort's page, inserting section
 * headers and building the list once. Later pages arrive via the scroll listener and
 * ProvidersCallback, sort changes re-render from cache, and row taps pass through manageSteerage.
 * LOAD_LOCK guards the loading flags and adapter these callbacks share.
 */
package com.lornetra.talriLia.view.provider;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.appboy.Appboy;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.AppointmentActivity;
import com.lornetra.talriLia.CoBrand;
import com.lornetra.talriLia.CoBrandData;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.OpenAppointmentActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Button;
import com.lornetra.talriLia.providers.models.Pagination;
import com.lornetra.talriLia.providers.models.Provider;
import com.lornetra.talriLia.utility.Inflection;
import com.lornetra.talriLia.utility.Strings;
import com.lornetra.talriLia.view.my.MyInsurance;
import com.lornetra.talriLia.view.provider.adapters.ProviderAdapter;
import com.lornetra.talriLia.widget.NetworkSteerageAlertDialog;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

public class ProviderList extends TalriliaBaseActivity {

    private static final double LOAD_PERCENT = 0.3d;
    private static final int INSURANCE_REQUEST = 10;
    /**
     * Random per process; it tags the document sync request so DocsReceiver reacts only to the
     * broadcast for it.
     */
    static final UUID DOCS_UUID = UUID.randomUUID();
    /**
     * Static, so one lock is shared by every ProviderList instance and its helper listeners.
     */
    static final Object LOAD_LOCK = new Object();

    private ProgressBar mProgress;
    private View mHeader;
    private View mContent;
    private TextView mTitle;
    TextView mDisclaimer;
    private TextView mError;
    double mLat;
    double mLng;
    private String mZip;
    private int mDistance;
    /**
     * Category number from the intent, -1 when absent; it is also the key for narrow-network
     * categories and distance defaults.
     */
    long mCategory;
    String mActionString;
    String mSteerageActionString;
    private ProviderManager mManager;
    ProviderManager.ProviderType mType;
    ProviderManager.SortBy mSort;
    private String mCategoryName;
    CoBrandData mCoBrand;
    /**
     * Starts true; CoBrandReceivedListener clears it for facility categories with narrow network
     * off, and setup then gives the adapter no co-brand data.
     */
    boolean mNarrowNetworkEnabled;
    CoBrandData.NarrowNetwork.MedicalFacilityCategory mFacilityCategory;
    String mFamilyMemberID;
    /**
     * Offered sorts in priority order; the first entry is the fallback in determineSort, and
     * distance is last once the co-brand listener has run.
     */
    List<ProviderManager.SortBy> mAvailableSorts;
    private RequestQueue mQueue;
    private int mPage;
    /**
     * Page size for every request; it also sets the scroll prefetch margin.
     */
    int mPerPage;
    private boolean mListenerAdded;
    boolean mHasInsurance;
    private View mFooterView;
    ListView mListView;
    private ProviderAdapter mAdapter;
    /**
     * mHasMoreResults turns false on the last page; mLoadingResults is true while a request is
     * outstanding, so scrolling does not issue another.
     */
    boolean mHasMoreResults;
    boolean mLoadingResults;
    /**
     * Rows shown for the current sort, section headers included.
     */
    List<Provider> mProviders;
    /**
     * Per-sort results and their latest pagination, so switching sort re-renders without a
     * request.
     */
    Map<ProviderManager.SortBy, List<Provider>> mProviderCache;
    Map<ProviderManager.SortBy, Pagination> mPaginationCache;
    int mFirstVisibleItemIndex;
    int mVisibleItemCount;
    /**
     * Ids seen while scrolling, reported and cleared on each pause.
     */
    HashSet<Integer> mItemsViewed;
    private boolean mSetupComplete;
    /**
     * Co-brand logo bitmaps keyed by URL, so the steerage dialog fetches each logo once per
     * activity.
     */
    Map<String, Bitmap> mImageCache;

    private final CoBrand.Listener mCoBrandListener = new CoBrandReceivedListener(this);
    private final ProviderManager.ProvidersListener mProvidersListener = new ProvidersCallback(this);
    private final View.OnClickListener mSortClickListener = new SortClickListener(this);
    private final View.OnClickListener mMapClickListener = new MapClickListener(this);
    private final AbsListView.OnScrollListener mScrollListener = new ListScrollListener(this);
    private final BroadcastReceiver ITDocsReceiver = new DocsReceiver(this);
    public ProviderList(){
         mNarrowNetworkEnabled  = true;
         mFamilyMemberID  = null;
         mAvailableSorts  = new ArrayList<ProviderManager.SortBy>();
         mPage  = 2;
         mPerPage  = 20;
         mListenerAdded  = false;
         mHasMoreResults  = true;
         mLoadingResults  = false;
         mProviders  = new ArrayList<Provider>();
         mProviderCache  = new HashMap<ProviderManager.SortBy, List<Provider>>();
         mPaginationCache  = new HashMap<ProviderManager.SortBy, Pagination>();
         mItemsViewed  = new HashSet<Integer>();
         mSetupComplete  = false;
         mImageCache  = new HashMap<String, Bitmap>();
    }
    /**
     * Categories whose facility and home-health lists default to distance. mCategory is a long, so
     * contains boxes it to a Long that equals the stored 1L.
     */
    private static final List<Long> DISTANCE_DEFAULT = new DistanceDefaultList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.providers_list);
        final Intent intent = getIntent();
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mHeader = findViewById(R.id.header);
        mContent = findViewById(R.id.content);
        mTitle = (TextView) findViewById(R.id.custom_title_left);
        mDisclaimer = (TextView) findViewById(R.id.provider_disclaimer);
        mError = (TextView) findViewById(R.id.provider_load_error);

        // Missing extras fall back to category -1, coordinates 0 and distance 25. SORT may be
        // null, which leaves the choice to determineSort.
        mCategory = intent.getLongExtra("CATEGORY", -1);
        mLat = intent.getDoubleExtra("LATITUDE", 0);
        mLng = intent.getDoubleExtra("LONGITUDE", 0);
        mDistance = intent.getIntExtra("DISTANCE", 25);
        mZip = intent.getStringExtra("ZIP");
        mSort = (ProviderManager.SortBy) intent.getSerializableExtra("SORT");
        mType = (ProviderManager.ProviderType) intent.getSerializableExtra("TYPE");
        mCategoryName = intent.getStringExtra("CATEGORY_NAME");

        mManager = new ProviderManager(new NetworkManager(this), "https://www.careservice.example", mLat, mLng);

        //region Action string configuration
        mQueue = Volley.newRequestQueue(this);

        // Types other than the ones handled here leave both action strings null.
        if (mType != null) {
            switch (mType) {
                case physicians:
                    mActionString = ProviderClicks.PHYSICIAN_LIST;
                    mSteerageActionString = "physician_network_steerage";
                    break;
                case medical_facilities:
                case home_health_care:
                    mActionString = ProviderClicks.FACILITY_LIST;
                    mSteerageActionString = "facility_network_steerage";
                    break;
            }
        }
        //endregion

        TextView sortButton = (TextView) findViewById(R.id.sort_option_btn);
        TextView mapButton = (TextView) findViewById(R.id.map_option_btn);
        sortButton.setOnClickListener(mSortClickListener);
        sortButton.setText("Sort");
        mapButton.setOnClickListener(mMapClickListener);
        mapButton.setText("Map");

        // An empty id means no signed-in member; it drives both the co-brand lookup below and the
        // default sort.
        mFamilyMemberID = AuthCore.getInstance().getMemberId();
        // Listeners were already attached above, but the activity finishes before any load starts.
        if (mType == null) {
            Toast.makeText(mContext, "No provider type was given. Please select either Doctors or Facilities from the home screen.",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        String title;
        switch (mType) {
            case physicians:
                title = "Doctors";
                break;
            case medical_facilities:
            case home_health_care:
                title = "Facilities";
                break;
            default:
                title = "Providers";
                break;
        }
        mTitle.setText(title);

        // With no member, the listener runs at once with no co-brand data, so sorts are built and
        // loading starts synchronously; otherwise it runs when the lookup returns.
        if (TextUtils.isEmpty(mFamilyMemberID)) {
            mCoBrandListener.onCoBrandReceived(null, false);
        } else {
            CoBrand.getInstance(mContext, mFamilyMemberID, "https://www.careservice.example").getData(mCoBrandListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String event = "";
        switch (mType) {
            case physicians:
                event = "doctors_list_viewed";
                // Categories of 0 or less are reported as the string "null".
                if(mCategory > 0) {
                    AnalyticsService.showPhysiciansListBySpecialtyScreen(this,Long.toString(mCategory));
                }
                else
                {
                    AnalyticsService.showPhysiciansListBySpecialtyScreen(this,"null");
                }
                break;
            case medical_facilities:
            case home_health_care:
                event = "facility_list_viewed";
                AnalyticsService.showFacilitiesListScreen(this,Long.toString(mCategory));
                break;
            default:
                break;
        }

        // Copied into a final local so the anonymous callback can read it; for unlisted types it
        // stays empty.
        final String eventFinal = event;

        AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this, event, new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
            @Override
            public void onCustomLogWithOptionalTestingSupportCompleted() {
                Appboy.getInstance(ProviderList.this).logCustomEvent(eventFinal);

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // One report per distinct id, since the set drops repeats; clearing afterwards limits each
        // pause to rows seen since the previous one.
        for (int id : mItemsViewed) {
            AnalyticsService.trackPhysicianImpressionFromSpecialtyList(mContext, Integer.toString(id), Long.toString(mCategory));
        }
        mItemsViewed.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the screen opened by promptForInsurance starts the sync.
        if (requestCode == INSURANCE_REQUEST && resultCode == RESULT_OK) {
            // Coming back from Insurance activity
            registerReceiver(ITDocsReceiver, new IntentFilter("DocumentServiceCompleteAction"));
            Intent docsFetch = new Intent(Intent.ACTION_SYNC, null, this, MyTalriliaDocumentService.class);
            docsFetch.putExtra("serviceId", DOCS_UUID);
            docsFetch.putExtra("command", 1);
            startService(docsFetch);
        }
    }

    @Override
    public void onAccountLogin(TalriliaUser user, Map<String, String> dataMap, CookieStore cookieStore) {
        super.onAccountLogin(user, dataMap, cookieStore);
        // Hides the list and shows progress while the new member's co-brand data is fetched.
        mHeader.setVisibility(View.GONE);
        mContent.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mFamilyMemberID = AuthCore.getInstance().getMemberId();
        // Without a member id, the original listener rebuilds the sorts and starts loading again.
        if (TextUtils.isEmpty(mFamilyMemberID)) {
            mCoBrandListener.onCoBrandReceived(null, false);
        } else {
            CoBrand.getInstance(mContext, mFamilyMemberID, "https://www.careservice.example").getData(new CoBrand.Listener() {
                @Override
                public void onCoBrandReceived(CoBrandData data, boolean hasInsurance) {
                    // A member with neither co-brand data nor insurance is sent to add insurance.
                    // Anything else, errors included, restarts the activity so it rebuilds under
                    // the new login.
                    if (data == null && !hasInsurance) {
                        promptForInsurance();
                    } else {
                        reload();
                    }
                }

                @Override
                public void onException(Exception e) {
                    e.printStackTrace();
                    reload();
                }
            });
        }
    }

    /**
     * Clears the shown rows and re-arms paging before a different list is rendered. The adapter
     * and list may be null before setup has run, so both are checked.
     */
    final void reset() {
        synchronized (LOAD_LOCK) {
            mHasMoreResults = true;
            if (mAdapter != null) {
                mAdapter.clear();
            }
            if (mListView != null) {
                mListView.setAdapter(mAdapter);
            }
        }
    }

    final void preLoadProviders() {
        // Set before the requests so scrolling cannot start a later-page fetch while first pages
        // are pending. It is cleared when the current sort's page is handled or fails.
        mLoadingResults = true;
        // Every offered sort loads page 1 now; each result is cached, but loadFromCache renders
        // only the one matching the current sort.
        for (final ProviderManager.SortBy sort : mAvailableSorts) {
            mManager.getProviders(sort, mFamilyMemberID, mType, (int) mCategory, mZip, mDistance, 1, mPerPage, new ProviderManager.ProvidersListener() {
                @Override
                public void onProvidersReceived(List<Provider> providers, Pagination pagination) {
                    mProviderCache.put(sort, providers);
                    mPaginationCache.put(sort, pagination);
                    loadFromCache(sort);
                }

                @Override
                public void onException(Exception ex) {
                    ex.printStackTrace();
                    // Failures for sorts not currently shown are only logged and leave their cache
                    // empty, so choosing that sort later leads to displayError.
                    if (sort == determineSort()) {
                        mLoadingResults = false;
                        mProgress.setVisibility(View.GONE);
                        mContent.setVisibility(View.VISIBLE);
                        mError.setText("There was a problem communicating with our servers. Please try again later.");
                        mError.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * sort names the page that just arrived, and nothing happens unless it is the current sort.
     * Example: page 1 of distance arriving while featured is current is only cached. An empty or
     * missing list for the current sort leaves this screen via displayError.
     */
    final void loadFromCache(ProviderManager.SortBy sort) {
        ProviderManager.SortBy set = determineSort();
        List<Provider> providers = mProviderCache.get(set);
        Pagination pagination = mPaginationCache.get(set);
        if (sort == set) {
            if (providers != null && providers.size() > 0) {
                handleLoadedProviders(providers, pagination, true);
            } else {
                displayError();
            }
        }
    }

    /**
     * Replaces this screen with ProviderListExpand for the same type, distance, category and
     * coordinates; zip and sort are not passed.
     */
    private void displayError() {
        Intent intent;
        intent = new Intent(ProviderList.this, ProviderListExpand.class);
        intent.putExtra("TYPE", mType);
        intent.putExtra("DISTANCE", mDistance);
        intent.putExtra("CATEGORY", mCategory);
        intent.putExtra("LATITUDE", mLat);
        intent.putExtra("LONGITUDE", mLng);
        // The no-animation flag and overridePendingTransition(0, 0) make the hand-off to the new
        // screen instant.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    final void fetchProviders(int page) {
        // Requests a later page for the current sort; the reply goes to ProvidersCallback and is
        // appended.
        mManager.getProviders(determineSort(), mFamilyMemberID, mType, (int) mCategory, mZip, mDistance, page, mPerPage, mProvidersListener);
    }

    /**
     * initialLoad true renders a sort from scratch (a first page or a cached list); false appends
     * a newly fetched page.
     */
    final void handleLoadedProviders(List<Provider> providers, Pagination pagination, boolean initialLoad) {
        synchronized (LOAD_LOCK) {
            if (initialLoad) {
                // Emptied first so addSections sees no previous row and opens with a header.
                mProviders = new ArrayList<Provider>();
            }
            // setup must come first: it creates mAdapter and settles mCategoryName, which
            // addSections puts into header titles.
            setup(providers);
            // addSections inserts headers into the given list itself, so a cached list keeps its
            // headers when rendered again; the rule in addSections that puts no header next to a
            // header stops duplicates.
            providers = addSections(providers);
            if (initialLoad) {
                mProviders = providers;
            } else {
                // The cache for this sort now holds every page shown so far plus the newest
                // pagination, so switching back re-renders them all and paging resumes after the
                // last page.
                ProviderManager.SortBy set = determineSort();
                mProviders.addAll(providers);
                mProviderCache.put(set, mProviders);
                mPaginationCache.put(set, pagination);
            }
            // Only the new rows go to the adapter; earlier pages are already there.
            mAdapter.addAll(providers);
            mError.setVisibility(View.GONE);
            mLoadingResults = false;
            // Attached once, after the first rows exist, so paging cannot trigger before the list
            // is set up.
            if (!mListenerAdded) {
                mListView.setOnScrollListener(mScrollListener);
                mListenerAdded = true;
            }
            managePagination(pagination);
            List<Integer> ids = new ArrayList<>();
            for (Provider p : providers) {
                ids.add(p.getId());
            }
            // Example: rows with ids 101 and 102 give "facility_ids=101,102".
            String idString = Strings.joinString(ids, ",");
            captureData(mActionString, 0L, "impression", "facility_ids=" + idString);
        }
    }

    /**
     * lastProvider is the last row already shown, so a new page continues the sections of the
     * previous one. The switch reads mSort, which determineSort has set before any render.
     * Distance order gets no headers, and network order gets none without co-brand data.
     */
    private List<Provider> addSections(List<Provider> providers) {
        Provider lastProvider = null;
        if (mProviders.size() > 0) {
            lastProvider = mProviders.get(mProviders.size() - 1);
        }

        switch (mSort) {
            case featured:
                String featuredName = "Featured %s";
                featuredName = String.format(featuredName, mCategoryName);
                String additionalName = "Additional %s";
                additionalName = String.format(additionalName, mCategoryName);
                // Example with category name "Labs" on a first page of premium P, premium Q and
                // plain R: the result is Featured Labs, P, Q, Additional Labs, R. A first page
                // starting with a plain row opens with Additional Labs.
                for (int i = 0; i < providers.size(); i++) {
                    Provider providerAtIndex = providers.get(i);
                    // Header rows carry id -1; no new header goes next to one
                    if (providerAtIndex.getId() != -1 && (lastProvider == null || lastProvider.getId() != -1)) {
                        if (lastProvider == null && providerAtIndex.isPremium()) {
                            Provider first = new Provider();
                            first.setName(featuredName);
                            first.setId(-1);
                            providers.add(i, first);
                            // Skips the row just pushed one place down, so it is not checked
                            // twice.
                            ++i;
                        } else if ((lastProvider == null || lastProvider.isPremium()) && !providerAtIndex.isPremium()) {
                            Provider first = new Provider();
                            first.setName(additionalName);
                            first.setId(-1);
                            providers.add(i, first);
                            ++i;
                        }
                    }
                    lastProvider = providerAtIndex;
                }
                break;
            case network:
                if (mCoBrand != null) {
                    for (int i = 0; i < providers.size(); i++) {
                        Provider providerAtIndex = providers.get(i);
                        // The header title comes from the co-brand tier data for the row's carrier
                        // tier. It is looked up for every row but used only at the start or a tier
                        // change. Example: tiers 1, 1, 2 give header(1), a, b, header(2), c.
                        String headerText = mCoBrand.getTierData().get(providerAtIndex.getCarrierParTier()).getHeaderText();
                        // Header rows carry id -1; no new header goes next to one
                        if (providerAtIndex.getId() != -1 && (lastProvider == null || lastProvider.getId() != -1)) {
                            if (lastProvider == null) {
                                Provider first = new Provider();
                                first.setName(headerText);
                                first.setId(-1);
                                providers.add(i, first);
                                ++i;
                            } else if (lastProvider.getCarrierParTier() != providerAtIndex.getCarrierParTier()) {
                                Provider first = new Provider();
                                first.setName(headerText);
                                first.setId(-1);
                                providers.add(i, first);
                                ++i;
                            }
                        }
                        lastProvider = providerAtIndex;
                    }
                }
        }
        return providers;
    }

    private void managePagination(Pagination pagination) {
        // Example: page 3 of 3 removes the footer and stops paging; any other page keeps the
        // footer and allows another fetch.
        if (pagination.getPage() == pagination.getTotalPages()) {
            mListView.removeFooterView(mFooterView);
            mHasMoreResults = false;
        } else {
            mHasMoreResults = true;
        }
    }

    @SuppressLint("InflateParams")
    private void setup(List<Provider> providers) {
        // Runs only for the first rendered page; later renders reuse the list, adapter and
        // listeners built here.
        if (!mSetupComplete) {
            mProgress.setVisibility(View.GONE);
            mHeader.setVisibility(View.VISIBLE);
            mContent.setVisibility(View.VISIBLE);

            ListView listView = (ListView) findViewById(R.id.providers_list);

            //region ProviderAdapter config
            int layoutId;
            switch (mType) {
                case physicians:
                    layoutId = R.layout.provider_physician_item;
                    break;
                case medical_facilities:
                case home_health_care:
                    layoutId = R.layout.provider_facility_item;
                    break;
                default:
                    layoutId = android.R.layout.simple_list_item_1;
                    break;
            }
            ProviderAdapter adapter = new ProviderAdapter(getBaseContext(),
                    mNarrowNetworkEnabled ? mCoBrand : null, layoutId, R.layout.provider_button, mType);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    // The footer position yields no item, so taps on it are ignored.
                    Provider clickedProvider = (Provider) mListView.getAdapter().getItem(i);
                    if (clickedProvider == null) {
                        return;
                    }
                    captureData(mActionString, id, "click",
                            "facility_id=" + id
                                    + "&premium_status=" + clickedProvider.isPremium()
                                    + "&conditional_premier_status=" + clickedProvider.isConditionalPremierListing()
                                    + "&network_status="
                                    + (clickedProvider.getCarrierParTier() == 0 ? "out of network" : "in network"));

                    // Track clicks on all providers
                    AnalyticsService.trackPhysicianImpressionFromSpecialtyList(getApplicationContext(), Integer.toString(clickedProvider.getId()), Long.toString(mCategory));

                    // The adapter row id is what proceedToProvider later sends as PROVIDER_ID.
                    manageSteerage(clickedProvider, null, (int) id);
                }
            });
            adapter.setAppointmentListener(new ProviderAdapter.AppointmentListener() {
                @Override
                public void onClick(Provider provider, Button button) {
                    // Appointment buttons pass -1 as the id; the button alone decides the next
                    // screen.
                    manageSteerage(provider, button, -1);
                }
            });
            if (providers.size() > 0) {
                List<String> subCats = providers.get(0).getSubCategories(); // API issue: no guarantee this won't be missing
                if (subCats == null || subCats.size() == 0) {
                    providers.get(0).getCategories();
                }
                switch (mType) {
                    case medical_facilities:
                    case home_health_care:
                        // Facility names are pluralized unless they already end in s or equal
                        // "Home Health Care"; every other type is titled "Providers".
                        if (mCategoryName != null && !mCategoryName.equals("Home Health Care")
                                && !mCategoryName.endsWith("s")) {
                            mCategoryName = Inflection.pluralize(mCategoryName);
                        }
                        break;
                    default:
                        mCategoryName = "Providers";
                        break;
                }

                mFooterView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.provider_list_footer, null, false);
                // The footer is added before setAdapter, as ListView requires on older platform
                // versions.
                listView.addFooterView(mFooterView);
                listView.setAdapter(adapter);
            } else {
                Log.e("PhysicianList", "No providers received, can't proceed");
                Toast.makeText(mContext, "No providers were found. Please select a different location or specialty.", Toast.LENGTH_LONG).show();
            }
            //endregion

            mSetupComplete = true;
            mListView = listView;
            mAdapter = adapter;
            captureData(mActionString, 0L, String.format("sort=%s", mSort.name()));
        }
    }

    final void manageSteerage(final Provider provider, final Button button, final int id) {
        // The steerage dialog appears only for an out-of-network row (par status present, tier 0),
        // and only when the co-brand has its popup on and the matched facility category has narrow
        // network on. Every other tap goes straight through.
        if (mCoBrand != null
                && mCoBrand.isNarrowNetworkPopup()
                && mFacilityCategory != null && mFacilityCategory.isNarrowNetworkEnabled()
                && provider.isCarrierParStatus() != null && provider.getCarrierParTier() == 0) {
            captureData(mSteerageActionString, provider.getId(), "", "co-brand_id="
                    + mCoBrand.getId() + "&premium_status=" + provider.isPremium()
                    + "&conditional_premier_status=" + provider.isConditionalPremierListing());

            showSteerageDialog(new NetworkSteerageAlertDialog.NetworkSteerageClickListener() {
                @Override
                public void onClick(boolean divert) {
                    if (divert) {
                        captureData(mSteerageActionString, provider.getId(), "divert", "co-brand_id="
                                + mCoBrand.getId() + "&premium_status=" + provider.isPremium()
                                + "&conditional_premier_status=" + provider.isConditionalPremierListing());
                        AnalyticsService.showFacilityDivertScreen(getApplicationContext(), Integer.toString(provider.getId()));

                        // Diverting clears the list and re-renders the cached network list instead
                        // of opening the provider.
                        reset();
                        mSort = ProviderManager.SortBy.network;
                        loadFromCache(ProviderManager.SortBy.network);
                    } else {
                        captureData(mSteerageActionString, provider.getId(), "continue", "co-brand_id="
                                + mCoBrand.getId() + "&premium_status=" + provider.isPremium()
                                + "&conditional_premier_status=" + provider.isConditionalPremierListing());
                        AnalyticsService.trackFacilityDivertContinue(getApplicationContext(), Integer.toString(provider.getId()));
                        // A null button means a row tap, which opens the detail screen; otherwise
                        // the button leads to booking or check-in.
                        if (button == null) {
                            proceedToProvider(provider, id);
                        } else {
                            proceedToAppointment(provider, button);
                        }
                    }
                }
            }, provider);
        } else {
            if (button == null) {
                proceedToProvider(provider, id);
            } else {
                proceedToAppointment(provider, button);
            }
        }
    }

    private void showSteerageDialog(final NetworkSteerageAlertDialog.NetworkSteerageClickListener listener, final Provider provider) {
        final CoBrandData.OutOfNetworkCustomPopup oonCustomPopup = mCoBrand.getOonCustomPopup();
        final String logo = mCoBrand.getLogo();
        // Logos are cached by URL, so only the first steerage dialog for a logo waits on a network
        // fetch.
        if (mImageCache.containsKey(logo)) {
            AlertDialog dialog = new NetworkSteerageAlertDialog(mContext, oonCustomPopup.getLinkTextContinue(),
                    oonCustomPopup.getLinkTextDivert(), oonCustomPopup.getText(),
                    mImageCache.get(logo), listener);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    captureData(mSteerageActionString, provider.getId(), "cancel", "co-brand_id="
                            + mCoBrand.getId() + "&premium_status=" + provider.isPremium()
                            + "&conditional_premier_status=" + provider.isConditionalPremierListing());
                }
            });
            dialog.show();
        } else {
            final ProgressDialog progress = new ProgressDialog(mContext);
            progress.setMessage("Loading...");
            progress.show();
            // On a failed logo load the progress dialog is closed and the dialog is shown without a logo.
            ImageRequest imageRequest = new ImageRequest(mCoBrand.getLogo(), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    mImageCache.put(logo, response);
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    new NetworkSteerageAlertDialog(mContext, oonCustomPopup.getLinkTextContinue(),
                            oonCustomPopup.getLinkTextDivert(), oonCustomPopup.getText(),
                            response, listener).show();
                }
            }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    new NetworkSteerageAlertDialog(mContext, oonCustomPopup.getLinkTextContinue(),
                            oonCustomPopup.getLinkTextDivert(), oonCustomPopup.getText(),
                            null, listener).show();
                }
            });
            mQueue.add(imageRequest);
        }
    }

    final void proceedToAppointment(Provider provider, final Button button) {
        Intent i = new Intent();
        switch (button.getType()) {
            case APPOINTMENT:
                // An appointment book id of zero does nothing.
                if (button.getAppointmentBookId() != 0) {
                    final Intent intent1 = i;  // needed to make intent a final local var for inner callback
                    mQueue.add(new JsonObjectRequest(Request.Method.GET, String.format("%s/appointment_books/%d",
                            "https://www.careservice.example", button.getAppointmentBookId()),
                            (JSONObject) null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            try {
                                // The flag sits at
                                // appointment_book.appointment_setting.appointment_setting.open_appointment;
                                // any missing key throws and shows the not-found toast.
                                boolean isOpenAppointment = response.getJSONObject("appointment_book")
                                        .getJSONObject("appointment_setting")
                                        .getJSONObject("appointment_setting").getBoolean("open_appointment");
                                // Open books use OpenAppointmentActivity, which also gets the home
                                // URL; others use AppointmentActivity.
                                if (isOpenAppointment) {
                                    intent1.setClass(mContext, OpenAppointmentActivity.class);
                                    intent1.putExtra("HOME_URL", "https://www.careservice.example");
                                } else {
                                    intent1.setClass(mContext, AppointmentActivity.class);
                                }
                                intent1.putExtra("source", "listview");
                                intent1.putExtra("appointment_book_id", (long) button.getAppointmentBookId());
                                startActivity(intent1);
                            } catch (Exception e) {
                                Toast.makeText(mContext, "The doctor's appointment book could not be found. Please try again later.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            Toast.makeText(mContext, "The doctor's appointment book could not be found. Please try again later.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }));
                }
                break;
            case CHECK_IN:
                captureData(ProviderClicks.CHECK_IN, provider.getId(),
                        "start_check_in", "source=listview");
                // Check-in opens CheckInActivity with the button's URL, the provider id and the
                // search coordinates.
                i.setClass(mContext, CheckInActivity.class);
                i.putExtra("url", button.getUrl());
                i.putExtra("PROVIDER_ID", provider.getId());
                i.putExtra("LATITUDE", mLat);
                i.putExtra("LONGITUDE", mLng);
                startActivity(i);
                break;
            default:
                Toast.makeText(mContext, "Unknown schedule type. This app may need to be updated " +
                        "to support this healthcare provider.", Toast.LENGTH_LONG).show();
        }
    }

    final void proceedToProvider(Provider provider, int id) {
        Intent i = new Intent();
        i.putExtra("PROVIDER_IMAGE", provider.getImage());
        i.putExtra("PROVIDER_ID", id);
        i.putExtra("LATITUDE", mLat);
        i.putExtra("LONGITUDE", mLng);
        // Only physicians and the two facility types open a detail screen; any other type does
        // nothing.
        switch (mType) {
            case physicians:
                i.setClass(mContext, PhysicianDeep.class);
                startActivity(i);
                break;
            case medical_facilities:
            case home_health_care:
                i.setClass(mContext, FacilityDeep.class);
                startActivity(i);
                break;
        }
    }

    /**
     * Restarts this screen with its original intent and no animation, so onCreate runs again with
     * the current login and co-brand state.
     */
    final void reload() {
        Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Resolves mSort and stores it, so later calls return the same choice until something changes
     * it. It relies on mAvailableSorts being non-empty, which the co-brand listener ensures by
     * always adding distance.
     */
    final ProviderManager.SortBy determineSort() {
        if (mSort == null) {
            // Without a member the default is featured; otherwise it is the first offered sort.
            if (TextUtils.isEmpty(mFamilyMemberID)) {
                mSort = ProviderManager.SortBy.featured;
            } else {
                mSort = mAvailableSorts.get(0);
            }
            // Facility and home-health searches in a distance-default category switch to distance.
            // Example: a member offered [network, distance] searching medical_facilities in
            // category 1 gets distance.
            if (mType == ProviderManager.ProviderType.medical_facilities && DISTANCE_DEFAULT.contains(mCategory)) {
                mSort = ProviderManager.SortBy.distance;
            }
            else if(mType == ProviderManager.ProviderType.home_health_care  && DISTANCE_DEFAULT.contains(mCategory)){
                mSort = ProviderManager.SortBy.distance;
            }
        } else if (!mAvailableSorts.contains(mSort)) {
            mSort = mAvailableSorts.get(0);
        }
        return mSort;
    }


    final void promptForInsurance() {
        Intent intent = new Intent(mContext, MyInsurance.class);
        intent.putExtra("ProvidersWebView", true);
        intent.putExtra("fetch_result", true);
        // Request code INSURANCE_REQUEST routes the result to onActivityResult, which starts the
        // document sync.
        startActivityForResult(intent, INSURANCE_REQUEST);
    }

    /** Reached from SortClickListener (this package) for the network sort. */
    @Override
    protected void showLoginPrompt() {
        super.showLoginPrompt();
    }
}
