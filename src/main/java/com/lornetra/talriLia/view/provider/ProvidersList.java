/*
 * Shows a searchable list of medical specialties and routes a pick either back to the caller or on
 * to a subspecialty or physician search screen. onCreate reads launch flags from the intent extras
 * and builds one list from optional facility entries, common specialties and the full set, each
 * group led by an id -1 header row, and hands it to ProvidersListAdapter. Typing in the filter box
 * drives the adapter's asynchronous filter. When filtering finishes, the adapter calls back, the
 * list view is reattached and an analytics event is logged once per instance. Voice input fills
 * the same box, and a positive deep-link id skips the list entirely.
 */
package com.lornetra.talriLia.view.provider;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.adapter.OnListFilteredListener;
import com.lornetra.talriLia.model.MedicalSpecialty;
import com.lornetra.talriLia.providers.ProviderManager;

import java.util.ArrayList;
import java.util.List;

public class ProvidersList extends TalriliaBaseActivity{
    /**
     * Extra keys read in onCreate; BUNDLE_SPECIALTY is also the key under which the chosen name is
     * returned to the caller.
     */
    public static final String BUNDLE_RETURN_SPECIALTY_ON_CLICK = "returnSpecialtyOnClick";
    public static final String BUNDLE_SUPPRESS_SEARCH_BUTTONS = "suppressSearchButtons";
    public static final String BUNDLE_SPECIALTY = "specialty";
    public static final String BUNDLE_SHOW_ADD_SPECIALTY = "showAddSpecialty";
    public static final String BUNDLE_SHOW_FACILITIES_SPECIALTIES = "showFacilitiesSpecialties";
    EditText filterText;

    boolean mSuppressSearchButtons;
    boolean mReturnSpecialtyOnClick;
    private boolean mShowAddSpecialty;
    private boolean mShowFacilitiesSpecialties;

    LinearLayout mSearchButtons;

    String mAddress;
    Location mLocation;

    Handler mHandler;

    ArrayList<MedicalSpecialty> mSpecialties;
    ListView mList;
    ProvidersListAdapter mAdapter;
    TextView mFooterText;

    private Button mDoctorsSearch;

    /**
     * Set on the first filter completion so the specialty_search event is captured only once per
     * activity instance.
     */
    boolean mDataCaptured = false;


    /**
     * Pairs the speech-recognition launch with its result in onActivityResult.
     */
    private final int REQUEST_CODE = 1746;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the speech request is used. The first entry of
        // EXTRA_RESULTS is written into the filter box, which fires the text watcher and refilters
        // the list just as typing would.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (null != data) {
                List<String> results = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (null != results && results.size() > 0) {
                    filterText.setText(results.get(0));
                }
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mic_button: {
                    /* Check if there is an app to handle voice recognition intents */
                    PackageManager pm = ProvidersList.this.getPackageManager();
                    // Asks the package manager whether any activity answers the speech action, so
                    // startActivityForResult is called only when a handler exists; otherwise a
                    // toast is shown.
                    List<ResolveInfo> activities = pm.queryIntentActivities(
                            new Intent(
                                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
                    if (activities.size() > 0) {
                        /* Start speech input */
                        Intent intent = new Intent(
                                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                        // The recognizer may return up to five candidates, but onActivityResult
                        // uses only the first.
                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                        startActivityForResult(intent, REQUEST_CODE);

                    } else {
                        Toast.makeText(ProvidersList.this,
                                R.string.this_action_not_available,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case R.id.reset_button: {
                    // The cancel is logged before the box is cleared. Clearing fires onTextChanged
                    // with count 0, which hides the search buttons and filters with an empty
                    // prefix, restoring the full list.
                    captureData(ProviderClicks.GOTO_FIND_A_PHYSICIAN,
                            0L, "search_cancelled");
                    filterText.setText("");
                    break;
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // A non-empty filter term is logged with every row click, before the click itself is
            // handled.
            if (filterText.getText().toString().trim().length() > 0) {
                ProvidersList.this.captureData(
                        "specialties_list", 0L,
                        "", filterText
                                .getText().toString().trim());
            }
            if (mReturnSpecialtyOnClick) {
                // Header rows carry id -1 and ListView reports -1 for the footer, so id > 0
                // selects only real specialty or facility rows. Their visible text, not their id,
                // is returned to the caller.
                if (id > 0) {
                    TextView textView = (TextView) v.findViewById(R.id.text_1);
                    String specialty = textView.getText().toString();
                    Intent newIntent = new Intent();
                    newIntent.putExtra(BUNDLE_SPECIALTY, specialty);
                    setResult(RESULT_OK, newIntent);
                    finish();

                } else if (v.getId() == R.id.specialties_footer) {
                    String specialty = filterText.getText().toString().trim();
                    Intent newIntent = new Intent();
                    newIntent.putExtra(BUNDLE_SPECIALTY, specialty);
                    setResult(RESULT_OK, newIntent);
                    finish();
                }
            } else {
                // In navigation mode the row id becomes CATEGORY for PhysicianSubspecialties;
                // clicks on header rows and the footer do nothing here.
                if (id > 0) {
                    captureData(ProviderClicks.GOTO_FIND_A_PHYSICIAN, id, "");
                    Intent intent = new Intent(getBaseContext(),
                            PhysicianSubspecialties.class);
                    intent.putExtra("ADDRESS", mAddress);
                    intent.putExtra("LOCATION", mLocation);
                    intent.putExtra("CATEGORY", id);
                    startActivity(intent);
                }
            }
        }
    };

    private View.OnClickListener doctorsSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {

            String searchExpression = filterText.getText().toString().trim();

            // Blank or whitespace-only input does nothing. Otherwise a physicians search starts
            // with the trimmed term, with coordinates and address attached only when they are
            // known.
            if (searchExpression.length() > 0) {
                captureData(ProviderClicks.GOTO_FIND_A_PHYSICIAN, 0L,
                        "physician_search");
                Intent intent = new Intent(mContext, SearchResultsList.class);
                if (mLocation != null) {
                    intent.putExtra("LONGITUDE", mLocation.getLongitude());
                    intent.putExtra("LATITUDE", mLocation.getLatitude());
                }
                if (!TextUtils.isEmpty(mAddress)) {
                    intent.putExtra("ADDRESS", mAddress);
                }
                intent.putExtra("TYPE", ProviderManager.ProviderType.physicians);
                intent.putExtra("SEARCH_TERM", searchExpression);
                startActivity(intent);
            }
        }
    };

    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {

            // Keeps the footer label in step with the box; typing ortho shows the
            // set_provider_type text followed by "ortho" in quotes.
            mFooterText.setText(getString(R.string.set_provider_type) + " \""+s.toString()+"\"");

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // count is the number of characters just inserted, so a deletion reports 0 and hides
            // the buttons even when text remains. The buttons show only while typing and when not
            // suppressed.
            if (!mSuppressSearchButtons && count > 0) {
                mSearchButtons.setVisibility(View.VISIBLE);
            } else {
                mSearchButtons.setVisibility(View.GONE);
            }

            // Filtering runs asynchronously; the listener set in onCreate reacts when the results
            // are published.
            mAdapter.getFilter().filter(s);

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.providers);

        // With no extras, an empty bundle makes every getter below return its default (0, null or
        // false).
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
            bundle = new Bundle();

        mSearchButtons = (LinearLayout) findViewById(R.id.search_buttons);

        mDoctorsSearch = (Button) findViewById(R.id.doctors_search);
        Button specialtiesButton = (Button) findViewById(R.id.specialties_search);
        specialtiesButton.setEnabled(false);
        specialtiesButton.setTextColor(getResources().getColor(R.color.white));


        mSpecialtyDeepLink = bundle.getLong("specialtyDeepLink");


        mLocation = bundle.getParcelable("location");
        mAddress  = bundle.getString("address");

        mReturnSpecialtyOnClick = bundle.getBoolean(BUNDLE_RETURN_SPECIALTY_ON_CLICK);
        mShowAddSpecialty = bundle.getBoolean(BUNDLE_SHOW_ADD_SPECIALTY);
        mShowFacilitiesSpecialties = bundle.getBoolean(BUNDLE_SHOW_FACILITIES_SPECIALTIES);
        mSuppressSearchButtons = bundle.getBoolean(BUNDLE_SUPPRESS_SEARCH_BUTTONS);

        mSpecialties = sDbHelper.getMedicalSpecialties();
        if (mSpecialties != null && mSpecialties.size() > 0) {
            // The "all specialties" header is prepended only to a non-empty full list.
            mSpecialties.add(0, new MedicalSpecialty(-1, getString(R.string.all_specialties), null));
        }
        ArrayList<MedicalSpecialty> topSpecialties = sDbHelper.getCommonMedicalSpecialties();
        if (topSpecialties != null && topSpecialties.size() > 0) {

            topSpecialties.add(0, new MedicalSpecialty(-1, getString(R.string.most_common_specialties), null));

            // Each facility is inserted at index 0, so facilities end up in reverse array order.
            // For the array [A, B], the list starts facilities_label, B, A, then the most-common
            // header and the common rows.
            if (mShowFacilitiesSpecialties) {
                String[] facilities = getResources().getStringArray(R.array.facilities_specialties_array);

                for (String facility : facilities) {
                    topSpecialties.add(0, new MedicalSpecialty(1, facility, null));
                }
                topSpecialties.add(0, new MedicalSpecialty(-1, getString(R.string.facilities_label), null));
            }

            // If there are no common specialties, this merge is skipped and the adapter receives
            // the full list alone.
            topSpecialties.addAll(mSpecialties);
        } else {
            // Without common specialties, the full list, with its own header, is the adapter's
            // only data.
            topSpecialties = mSpecialties;
        }

        mHandler = new Handler();
        mAdapter = new ProvidersListAdapter(this, R.layout.list_item_1, topSpecialties);

        mList = ((ListView) findViewById(R.id.list));
        mList.setFastScrollEnabled(true);
        mList.setOnItemClickListener(itemClickListener);
        mList.setAdapter(mAdapter);
        mList.requestFocus();

        LayoutInflater inflater = getLayoutInflater();
        View footer = inflater.inflate(R.layout.specialties_footer, null);
        mFooterText = ((TextView) footer.findViewById(R.id.dm_tv_footer));

        // The footer is attached only when adding a specialty is allowed; otherwise the
        // footer-click branch can never fire.
        if(mShowAddSpecialty)
            mList.addFooterView(footer);

        mAdapter.setOnListFilteredListener(new OnListFilteredListener() {
            @Override
            public void onListFiltered(ListAdapter adapter) {

                // Posting defers the reattachment to a later turn of the main looper, after
                // publishResults has returned.
                mHandler.post(new Runnable() {
                    public void run() {
                        mList.setAdapter(mAdapter);
                    }
                });

                // Only the first filter result of this instance is logged, whatever the number of
                // later searches.
                if (!mDataCaptured) {
                    mDataCaptured = true;
                    captureData(ProviderClicks.GOTO_FIND_A_PHYSICIAN, 0L,
                            "specialty_search");

                }
            }
        });


        ImageButton cancelText = (ImageButton) findViewById(R.id.reset_button);
        ImageButton micButton = (ImageButton) findViewById(R.id.mic_button);

        cancelText.setOnClickListener(clickListener);
        micButton.setOnClickListener(clickListener);

        mDoctorsSearch.setOnClickListener(doctorsSearchListener);


        filterText = (EditText) findViewById(R.id.filter_box);
        filterText.addTextChangedListener(filterTextWatcher);

        filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search_physician, 0);

        getIntent();
        // A positive deep-link id opens that specialty's subspecialties directly and finishes this
        // screen, so the list built above is never used.
        if (mSpecialtyDeepLink > 0) {
            Intent newIntent = new Intent(getBaseContext(), PhysicianSubspecialties.class);
            newIntent.putExtra("ADDRESS", mAddress);
            newIntent.putExtra("LOCATION", mLocation);
            newIntent.putExtra("CATEGORY", mSpecialtyDeepLink);
            newIntent.putExtra("PROVIDER_SPECIALTY", mSpecialtyDeepLink);
            startActivity(newIntent);

            finish();

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from a screen this activity opened.
        captureData("specialties_list", 0L,
                "", null);

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsService.showPhysicianSpecialtiesListScreen(this);

    }

    @Override
    protected void onDestroy() {
        // Detaches the watcher so later text changes no longer reach the adapter or the views.
        filterText.removeTextChangedListener(filterTextWatcher);
        super.onDestroy();
    }


}
