/*
 * Shows a paged list of provider search results for the term, type and location passed in the
 * launching intent. Startup runs as a chain. onCreate geocodes the address when no coordinates
 * arrived. fetchCoBrand optionally loads co-brand data and a disclaimer. preLoadProviders then
 * requests page 1 for every available sort into per-sort caches, and loadFromCache shows the one
 * that matches the current sort. handleLoadedProviders builds the list once through setup and
 * appends each page, while the scroll listener requests further pages near the end of the list,
 * with LOAD_LOCK guarding the paging flags and counters. A sort change resets the list and
 * redisplays that sort's cached first page, and provider ids seen while scrolling are collected
 * and reported to analytics on pause.
 */
package com.lornetra.talriLia.view.provider;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.AppointmentActivity;
import com.lornetra.talriLia.CoBrand;
import com.lornetra.talriLia.CoBrandData;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.MapViewMain;
import com.lornetra.talriLia.OpenAppointmentActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.TalriliaProvider;
import com.lornetra.talriLia.model.TalriliaProvidersList;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Pagination;
import com.lornetra.talriLia.providers.models.Provider;
import com.lornetra.talriLia.utility.Strings;
import com.lornetra.talriLia.view.provider.adapters.ProviderAdapter;
import com.talrilia.auth.AuthCore;

import org.json.JSONObject;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SearchResultsList extends TalriliaBaseActivity {
  /**
   * Member id from the auth singleton; when empty, the co-brand lookup is skipped and
   * determineSort defaults to featured.
   */
  private String mFamilyMemberID = null;
  private ProviderManager mManager;
  CoBrandData mCoBrand;

  protected String mTerm;
  double mLat;
  double mLng;
  protected String mAddress;
  ProviderManager.SortBy mSort;
  List<ProviderManager.SortBy> mAvailableSorts = new ArrayList<>();
  ProviderManager.ProviderType mType;
  /**
   * mPage is the last page requested for the current sort; mPerPage is both the request size and
   * the base of the prefetch threshold.
   */
  int mPage = 1, mPerPage = 20;
  private boolean mListenerAdded = false;
  /**
   * mHasMoreResults turns false once the last page arrives; mLoadingResults stays true while a
   * request is outstanding and stops the scroll listener from starting another.
   */
  boolean mHasMoreResults = true, mLoadingResults = false;

  /**
   * Every provider shown for the current sort across all loaded pages; the scroll check compares
   * its size with the list's item count, and the map button sends it.
   */
  List<Provider> mProviders = new ArrayList<>();
  /**
   * Hold only page 1 for each sort, filled by preLoadProviders, so switching sort can redisplay
   * without a new request.
   */
  Map<ProviderManager.SortBy, List<Provider>> mProviderCache = new HashMap<>();
  Map<ProviderManager.SortBy, Pagination> mPaginationCache = new HashMap<>();

  ListView mListView;

  /**
   * Provider ids seen on screen since the last pause; because it is a set, a row scrolled past
   * many times is reported once.
   */
  HashSet<Integer> mItemsViewed = new HashSet<>();

  /**
   * Last values from onScroll, read by onScrollStateChanged to know which rows were visible.
   */
  int mFirstVisibleItemIndex;
  int mVisibleItemCount;

  /**
   * Static, so every instance of this screen shares the one lock.
   */
  static final Object LOAD_LOCK = new Object();
  /**
   * Fraction of a page left before the end at which the next page is requested: 20 × .30 = 6 rows.
   */
  private static final double LOAD_PERCENT = .30;

  /**
   * Lets setup build the list and wire listeners only on its first call.
   */
  private boolean mSetupComplete = false;

  private ProgressBar mProgress;
  private View mContent;
  private TextView mTitle;
  private TextView mError;
  private ProviderAdapter mAdapter;
  TextView mDisclaimer;
  private View mFooterView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.providers_list);

    Intent intent = getIntent();
    mProgress = (ProgressBar) findViewById(R.id.progress);
    mContent = findViewById(R.id.content);
    mTitle = (TextView) findViewById(R.id.custom_title_left);
    mDisclaimer = (TextView) findViewById(R.id.provider_disclaimer);
    mError = (TextView) findViewById(R.id.provider_load_error);
    mTerm = intent.getStringExtra("SEARCH_TERM");
    // Double.MIN_VALUE is the default when the extra is absent, and the check below uses it to
    // tell whether coordinates were passed.
    mLat = intent.getDoubleExtra("LATITUDE", Double.MIN_VALUE);
    mLng = intent.getDoubleExtra("LONGITUDE", Double.MIN_VALUE);
    mAddress = intent.getStringExtra("ADDRESS");
    mSort = (ProviderManager.SortBy) intent.getSerializableExtra("SORT");
    mType = (ProviderManager.ProviderType) intent.getSerializableExtra("TYPE");

    mManager = new ProviderManager(new NetworkManager(this), "https://www.provider-search.example", mLat, mLng);
    mFamilyMemberID = AuthCore.getInstance().getMemberId();

    // A missing type ends the screen at once, since the title, row layout and detail screen all
    // switch on it.
    if (mType == null) {
      Toast.makeText(mContext, "No provider type was given. Please select either Doctors or " +
          "Facilities from the home screen.", Toast.LENGTH_LONG).show();
      finish();
    }
    else if (mLat != Double.MIN_VALUE || mLng != Double.MIN_VALUE) {
      // If latitude or longitude has already been provided, move on to next step
      fetchCoBrand();
    }
    else {
      // Geocodes the address asynchronously; on success the coordinates are stored before
      // fetchCoBrand continues, and on failure the screen closes.
      mManager.setLocation(mAddress, new ProviderManager.GeocoderListener() {
        @Override
        public void onLocationReceived(double latitude, double longitude) {
          mLat = latitude;
          mLng = longitude;

          fetchCoBrand();
        }

        @Override
        public void onException(Exception e) {
          e.printStackTrace();
          Toast.makeText(mContext, "Your location could not be determind. " +
              "Please provide a different address.", Toast.LENGTH_LONG).show();
          finish();
        }
      });
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Track all of the items that were viewed on the screen.
    for (int itemId : mItemsViewed) {
      // Each id is reported once per pause and the set is cleared afterwards, so ids seen before
      // this pause are not sent again.
      AnalyticsService.trackPhysicianImpressionFromNameSearch(
          mContext, Long.toString(itemId), mTerm);
    }

    mItemsViewed.clear();
  }

  /**
   * Sets the title from the type, then reaches onCoBrandReceived either directly with null data
   * when there is no member, or after the co-brand lookup.
   */
  final void fetchCoBrand() {
    String title;
    switch (mType) {
      case physicians:
        title = "Doctors";
        break;
      case medical_facilities:
        title = "Facilities";
        break;
      default:
        title = "Providers";
        break;
    }
    mTitle.setText(title);

    // If there is no family member attached, just move on as there is
    // nothing to co-brand.
    if (TextUtils.isEmpty(mFamilyMemberID)) {
      // Calling the listener directly keeps a single path: available sorts get built and
      // preloading starts exactly as after a lookup.
      mCoBrandListener.onCoBrandReceived(null, false);
    }
    else {
      CoBrand.getInstance(mContext, mFamilyMemberID, "https://www.provider-search.example").getData(mCoBrandListener);
    }
  }

  /**
   * Starts one page-1 request per available sort; responses may return in any order, and each
   * lands in the caches before loadFromCache decides whether to show it.
   */
  final void preLoadProviders() {
    // Set so the scroll listener cannot request page 2 before the first page is shown;
    // handleLoadedProviders clears it.
    mLoadingResults = true;

    for (final ProviderManager.SortBy sort : mAvailableSorts) {
      mManager.getSearchResults(mTerm, sort, mType, 1, mPerPage,
              new ProviderManager.ProvidersListener() {
        @Override
        public void onProvidersReceived(List<Provider> providers, Pagination pagination) {
          mProviderCache.put(sort, providers);
          mPaginationCache.put(sort, pagination);

          loadFromCache(sort);
        }

        @Override
        public void onException(Exception e) {
          e.printStackTrace();
          // On failure nothing is cached for this sort, so if it is the current sort loadFromCache
          // finds no list and shows the error.
          loadFromCache(sort);
        }
      });
    }
  }

  /**
   * Only the response for the current sort is displayed, and a response for another sort just
   * waits in the cache. Example: current sort featured, distance returns first and nothing
   * changes; featured returns and is shown.
   */
  final void loadFromCache(ProviderManager.SortBy sort) {
    ProviderManager.SortBy currentSort = determineSort();
    List<Provider> providers = mProviderCache.get(currentSort);
    Pagination pagination = mPaginationCache.get(currentSort);

    if (sort == currentSort) {
      // An absent or empty first page counts as no results.
      if (providers != null && providers.size() > 0) {
        handleLoadedProviders(providers, pagination);
      }
      else {
        displayError();
      }
    }
  }

  /**
   * Resolves mSort and stores it, so later calls return the same value. With no sort from the
   * intent and no member it is featured; otherwise it is the first available sort, and a sort not
   * among the available ones falls back the same way.
   */
  final ProviderManager.SortBy determineSort() {
    if (mSort == null) {
      if (TextUtils.isEmpty(mFamilyMemberID)) {
        mSort = ProviderManager.SortBy.featured;
      }
      else {
        mSort = mAvailableSorts.get(0);
      }
    }
    else if (!mAvailableSorts.contains(mSort)) {
      mSort = mAvailableSorts.get(0);
    }

    return mSort;
  }

  /**
   * Appends one page to both the adapter and mProviders under the lock, so the scroll check sees a
   * matching count and flag.
   */
  final void handleLoadedProviders(List<Provider> providers, Pagination pagination) {
    synchronized (LOAD_LOCK) {
      // Only the first call builds the list; later pages go straight to addAll.
      setup(providers);
      mAdapter.addAll(providers);
      mProviders.addAll(providers);
      mError.setVisibility(View.GONE);
      mLoadingResults = false;

      // The scroll listener is attached after the first page arrives, so paging cannot fire
      // against an empty list.
      if (!mListenerAdded) {
        mListView.setOnScrollListener(mScrollListener);
        mListenerAdded = true;
      }

      // Sets mHasMoreResults from this page's pagination and may drop the footer.
      managePagination(pagination);
    }
  }

  /**
   * Reached when the current sort's first page is empty or failed; hides the spinner, shows the
   * message and records a no-results search.
   */
  private void displayError() {
    mProgress.setVisibility(View.GONE);
    mError.setText("No providers were found for this search term.");
    AnalyticsService.trackPhysicianSearchByNameNoResults(mContext, mTerm);
    mError.setVisibility(View.VISIBLE);
  }

  @SuppressLint("InflateParams")
  private void setup(List<Provider> providers) {
    if (!mSetupComplete) {
      mProgress.setVisibility(View.GONE);
      mContent.setVisibility(View.VISIBLE);

      ListView providersList = (ListView) findViewById(R.id.providers_list);
      int resource;
      switch (mType) {
        case physicians:
          resource = R.layout.provider_physician_item;
          break;
        case medical_facilities:
          resource = R.layout.provider_facility_item;
          break;
        default:
          resource = android.R.layout.simple_list_item_1;
          break;
      }
      // The row layout chosen above follows the type, with a generic one-line item for types other
      // than physicians and facilities.
      ProviderAdapter adapter = new ProviderAdapter(getBaseContext(),
              mCoBrand, resource, R.layout.provider_button, mType);

      providersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Reads through mListView, which is assigned at the end of setup to this same list.
          Provider provider = (Provider) mListView.getAdapter().getItem(position);
          Intent intent = new Intent();
          // Physicians open PhysicianDeep; medical facilities and home health care open
          // FacilityDeep.
          switch (mType) {
            case physicians:
              intent.setClass(mContext, PhysicianDeep.class);
              break;
            case medical_facilities:
            case home_health_care:
              intent.setClass(mContext, FacilityDeep.class);
              break;
          }
          intent.putExtra("PROVIDER_IMAGE", provider.getImage());
          intent.putExtra("PROVIDER_ID", (int) id);
          intent.putExtra("LATITUDE", mLat);
          intent.putExtra("LONGITUDE", mLng);
          startActivity(intent);
        }
      });

      adapter.setAppointmentListener(new ProviderAdapter.AppointmentListener() {
        @Override
        public void onClick(final Provider provider,
                            final com.lornetra.talriLia.providers.models.Button button) {
          final Intent intent = new Intent();
          switch (button.getType()) {
            case APPOINTMENT:
              // With a book id of 0, no request is made and the tap does nothing.
              if (button.getAppointmentBookId() != 0) {
                Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                  @Override
                  public void onResponse(JSONObject response) {
                    // Reads appointment_book, then appointment_setting twice, then
                    // open_appointment; any missing key or wrong type throws and falls through to
                    // the toast.
                    try {
                      JSONObject appointmentBook = response.getJSONObject("appointment_book");
                      JSONObject appointmentSetting = appointmentBook.getJSONObject("appointment_setting")
                              .getJSONObject("appointment_setting");
                      boolean openAppointment = appointmentSetting.getBoolean("open_appointment");
                      // An open book goes to OpenAppointmentActivity with the home URL, otherwise
                      // to AppointmentActivity, and both get the book id as a long.
                      if (openAppointment) {
                        intent.setClass(mContext, OpenAppointmentActivity.class);
                        intent.putExtra("HOME_URL", "https://www.provider-search.example");
                      } else {
                        intent.setClass(mContext, AppointmentActivity.class);
                      }
                      intent.putExtra("appointment_book_id", (long) button.getAppointmentBookId());
                      startActivity(intent);
                    } catch (Exception e) {
                      Toast.makeText(mContext, "The doctor's appointment book could not be found. " +
                                      "Please try again later.",
                              Toast.LENGTH_LONG).show();
                    }
                  }
                };
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Toast.makeText(mContext, "The doctor's appointment book could not be found. " +
                                    "Please try again later.",
                            Toast.LENGTH_LONG).show();
                  }
                };

                // Method 0 is a GET request
                JsonObjectRequest request = new JsonObjectRequest(0,
                        String.format("%s/appointment_books/%d", "https://www.provider-search.example",
                                button.getAppointmentBookId()),
                        (JSONObject) null, successListener, errorListener);
                // A new Volley request queue is created for each tap.
                Volley.newRequestQueue(mContext).add(request);
              }
              break;
            case CHECK_IN:
              // Check-in passes the button's url with the provider id and coordinates.
              intent.setClass(mContext, CheckInActivity.class);
              intent.putExtra("url", button.getUrl());
              intent.putExtra("PROVIDER_ID", provider.getId());
              intent.putExtra("LATITUDE", mLat);
              intent.putExtra("LONGITUDE", mLng);
              startActivity(intent);
              break;
            default:
              Toast.makeText(mContext, "Unknown schedule type. This app may need to be updated " +
                              "to support this healthcare provider.",
                      Toast.LENGTH_LONG).show();
              break;
          }
        }
      });

      // The footer serves as the loading row; it is added before setAdapter and counts as one
      // extra item in onScroll's totalItemCount.
      if (providers.size() > 0) {
        mFooterView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.provider_list_footer, null, false);
        providersList.addFooterView(mFooterView, null, false);
        providersList.setAdapter(adapter);
      }
      else {
        Log.e("PhysicianList", "No providers received, can't proceed");
        Toast.makeText(mContext, "No providers were found. Please select a different location " +
                        "or specialty.",
                Toast.LENGTH_LONG).show();
      }

      // The sort and map buttons are wired only here, so reset, reached from the sort dialog, runs
      // only after mAdapter and mListView exist.
      View sortBtn = findViewById(R.id.sort_option_btn);
      View mapBtn = findViewById(R.id.map_option_btn);
      sortBtn.setOnClickListener(mSortClickListener);
      mapBtn.setOnClickListener(mMapClickListener);

      mSetupComplete = true;
      mListView = providersList;
      mAdapter = adapter;
    }
  }

  private void managePagination(Pagination pagination) {
    // On the last page the footer goes and paging stops; example: page 3 of 3 removes it, page 2
    // of 3 keeps loading.
    if (pagination.getPage() == pagination.getTotalPages()) {
      mListView.removeFooterView(mFooterView);
      mHasMoreResults = false;
    }
    else {
      mHasMoreResults = true;
    }
  }

  /**
   * Clears the list for a sort change and restarts paging at page 1. setAdapter is called again so
   * the ListView rebinds to the emptied adapter. The footer removed by managePagination is
   * added back here.
   */
  final void reset() {
    synchronized (LOAD_LOCK) {
      mPage = 1;
      mHasMoreResults = true;
      mProviders.clear();
      mAdapter.clear();
      if (mListView.getFooterViewsCount() == 0) {
        mListView.addFooterView(mFooterView, null, false);
      }
      mListView.setAdapter(mAdapter);
    }
  }

  /**
   * Uses the current mSort; results go to mProvidersListener, which appends them or rolls back
   * mPage.
   */
  final void fetchProviders(int page) {
    mManager.getSearchResults(mTerm, mSort, mType, page, mPerPage, mProvidersListener);
  }

  /* Listeners */

  private final CoBrand.Listener mCoBrandListener = new CoBrand.Listener() {
    // Rebuilds the available sorts, sets up the optional disclaimer, then starts preloading.
    @Override
    public void onCoBrandReceived(CoBrandData data, boolean premium) {
      mCoBrand = data;
      
      // A fresh list, so a repeated callback does not duplicate sorts.
      mAvailableSorts = new ArrayList<>();

      // The disclaimer appears only when the co-brand data has one and the network lists a
      // category under the key chosen below; otherwise the view keeps its layout state.
      if (data != null && data.hasDisclaimer()) {
        CoBrandData.NarrowNetwork narrowNetwork = data.getNarrowNetwork();

        if (narrowNetwork != null) {
          Map<String, CoBrandData.NarrowNetwork.MedicalFacilityCategory> availableCategories =
            narrowNetwork.getMedicalFacilityCategories();

          if (availableCategories != null && availableCategories.size() > 0) {
            // Category key "4" for physicians and "0" for every other type.
            String category = "0";
            if (mType == ProviderManager.ProviderType.physicians) {
              category = Integer.toString(4);
            }

            if (availableCategories.containsKey(category)) {
              CoBrandData.NarrowNetwork.MedicalFacilityCategory medicalFacilityCategory =
                availableCategories.get(category);

              if (medicalFacilityCategory != null) {
                // Both texts are parsed once here, and the dialog reuses them on each tap.
                final Spanned disclaimerTitleText =
                  Html.fromHtml(medicalFacilityCategory.getDisclaimerLinkText());
                final Spanned disclaimerText = Html.fromHtml(medicalFacilityCategory.getDisclaimer());
                mDisclaimer.setText(disclaimerTitleText);
                mDisclaimer.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Light_NoTitleBar);
                    dialog.setContentView(R.layout.provider_disclaimer);

                    TextView title = (TextView) dialog.findViewById(R.id.provider_disclaimer_title);
                    TextView body = (TextView) dialog.findViewById(R.id.provider_disclaimer_body);
                    Button button = (Button) dialog.findViewById(R.id.provider_disclaimer_button);

                    // Apply the animations.
                    LayoutParams params = dialog.getWindow().getAttributes();
                    // The animation is set on the window attributes before the dialog is shown.
                    params.windowAnimations = R.style.DialogAnimation;

                    title.setText(disclaimerTitleText);
                    body.setText(disclaimerText);

                    button.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        dialog.dismiss();
                      }
                    });

                    dialog.show();
                  }
                });
                mDisclaimer.setVisibility(View.VISIBLE);
              }
            }
          }
        }
      }

      // Featured goes first, so determineSort's get(0) fallback picks featured; both sorts are
      // added whether or not a disclaimer was found.
      mAvailableSorts.add(ProviderManager.SortBy.featured);
      mAvailableSorts.add(ProviderManager.SortBy.distance);

      // Preload them all now. It will be more efficient for the user
      // assuming they want both sorts
      preLoadProviders();
    }

    @Override
    public void onException(Exception e) {
      // A co-brand failure closes the screen without preloading.
      e.printStackTrace();
      Toast.makeText(mContext,
              "There was a problem communicating with our servers. Please try again later.",
              Toast.LENGTH_LONG).show();
      finish();
    }
  };

  private final View.OnClickListener mSortClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Lists only available sorts, featured before distance, each pairing an icon with a label
      // built from the enum name.
      final List<Entry<Integer, String>> options = new ArrayList<Entry<Integer, String>>() {{
        if (mAvailableSorts.contains(ProviderManager.SortBy.featured)) {
          add(new SimpleEntry<>(R.drawable.carematch_featured,
                  Strings.capitalize(ProviderManager.SortBy.featured.name())));
        }
        if (mAvailableSorts.contains(ProviderManager.SortBy.distance)) {
          add(new SimpleEntry<>(R.drawable.carematch_distance,
                  Strings.capitalize(ProviderManager.SortBy.distance.name())));
        }
      }};
      // getCount and getItem read options directly, since nothing is added to the ArrayAdapter
      // itself.
      ArrayAdapter<Entry<Integer, String>> adapter = new ArrayAdapter<Entry<Integer, String>>(mContext, 0) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(
                  Context.LAYOUT_INFLATER_SERVICE);

          // Inflates a row only when no recycled view is offered.
          if (convertView == null) {
            convertView = mInflater.inflate(R.layout.one_line_list_item_with_image,
                    parent, false);
          }

          ImageView imageView = (ImageView) convertView.findViewById(R.id.image1);
          imageView.setImageResource(getItem(position).getKey());

          TextView textView = (TextView) convertView.findViewById(R.id.text1);
          textView.setText(getItem(position).getValue());

          return convertView;
        }

        @Override
        public int getCount() {
          return options.size();
        }

        @Override
        public Entry<Integer, String> getItem(int position) {
          return options.get(position);
        }
      };

      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The label is lowercased back to the enum name, for example "Featured" to "featured" to
          // SortBy.featured; valueOf throws on a label that does not match.
          ProviderManager.SortBy sort =
                  ProviderManager.SortBy.valueOf(options.get(which).getValue().toLowerCase());
          switch (sort) {
            case featured:
              mSort = ProviderManager.SortBy.featured;
              break;
            case distance:
              mSort = ProviderManager.SortBy.distance;
              break;
          }

          // reset empties the list and sets mPage to 1, then the new sort's cached page 1 is
          // shown, or the error if that cache is empty.
          reset();
          loadFromCache(determineSort());
        }
      });
      AlertDialog sortDialog = builder.create();
      sortDialog.show();
    }
  };

  private final View.OnClickListener mMapClickListener = new View.OnClickListener() {
    public void onClick(View v) {
      // mProviders is empty until the first page is handled.
      if (mProviders.size() == 0) {
        Toast.makeText(mContext, "No providers to map yet - try again in a second", Toast.LENGTH_SHORT)
                .show();
      } else {
        Intent map = new Intent(mContext, MapViewMain.class);
        Bundle bundle = new Bundle();
        TalriliaProvidersList providersList = new TalriliaProvidersList();
        for (Provider provider : mProviders) {
          // Street and street2 are joined by a space, and lat, lng and premium are passed as their
          // string forms.
          String address = String.format("%s %s", provider.getStreet(), provider.getStreet2());
          String lat = String.format("%s", provider.getLat()), lng = String.format("%s", provider.getLng());
          TalriliaProvider providerList = new TalriliaProvider(provider.getId(), provider.getName(),
                  address, provider.getCity(), provider.getState(), provider.getZip(),
                  lat, lng, null, mType.name(), String.format("%s", provider.isPremium()),
                  provider.getLogoUrl(), null, null);
          providersList.add(providerList);
        }
        bundle.putParcelable("locationsList", providersList);
        map.putExtras(bundle);
        startActivity(map);
      }
    }
  };

  private final OnScrollListener mScrollListener = new OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // On each scroll state change, records the ids of rows visible at the last onScroll; the
      // footer row yields null, and ids of 0 or less are skipped.
      for (int i = mFirstVisibleItemIndex; i < (mFirstVisibleItemIndex + mVisibleItemCount); i++) {
        Provider provider = (Provider) mListView.getItemAtPosition(i);
        if (provider != null && provider.getId() > 0) {
          mItemsViewed.add(provider.getId());
        }
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
      mFirstVisibleItemIndex = firstVisibleItem;
      mVisibleItemCount = visibleItemCount;

      synchronized (LOAD_LOCK) {
        // Example: 20 providers plus the footer give totalItemCount 21, and the threshold is 21 -
        // 6 = 15, so the next page is requested once the first visible index plus the visible
        // count reaches 15. The size + 1 match needs the footer present and the adapter level with
        // mProviders.
        if (mHasMoreResults && !mLoadingResults && totalItemCount > 1 &&
                totalItemCount == mProviders.size() + 1 &&
                (firstVisibleItem + visibleItemCount) >=
                        (totalItemCount - (mPerPage * LOAD_PERCENT))) {
          // Set before the fetch so further scroll callbacks cannot queue a second request for the
          // same page. handleLoadedProviders and mProvidersListener.onException clear this flag.
          mLoadingResults = true;
          mPage++;
          fetchProviders(mPage);
        }
      }
    }
  };

  private final ProviderManager.ProvidersListener mProvidersListener =
          new ProviderManager.ProvidersListener() {
    @Override
    public void onProvidersReceived(List<Provider> providers, Pagination pagination) {
      handleLoadedProviders(providers, pagination);
    }

    @Override
    public void onException(Exception e) {
      e.printStackTrace();
      synchronized (LOAD_LOCK) {
        // Undoing the increment makes the next scroll near the end request the same page again.
        mPage--;
        mLoadingResults = false;
      }
      Toast.makeText(mContext,
              "There was a problem communicating with our servers. Please try again later.",
              Toast.LENGTH_LONG).show();
    }
  };
}
