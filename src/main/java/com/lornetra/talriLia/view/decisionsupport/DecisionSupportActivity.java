/*
 * Shows care options for a condition, procedure or medication once the user's location is known,
 * and routes each tapped option to the next screen. onCreate resolves a location, and only then
 * does the geocoder callback look up views, read the item ids and request the decision-support
 * data. The response goes to mApiListener, which trims, merges and reorders its sections. For
 * decision type 1 it may also run a Volley check for on-site clinics. It then calls mApiRunnable,
 * which renders one section view per non-empty section and wires each to mListener. State passes
 * between these asynchronous steps through fields such as mResult, mConvenientOptions, mLat/mLng
 * and the on-site flags, so each step relies on earlier ones having set them.
 */
package com.lornetra.talriLia.view.decisionsupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.appboy.Appboy;
import com.ralvanix.tpi.analytics.AnalyticsService;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.WebViewSimple;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.LocationUtil;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.decisionsupport.DecisionSupportWorker;
import com.lornetra.talriLia.providers.decisionsupport.model.Data;
import com.lornetra.talriLia.providers.decisionsupport.model.DecisionSupport;
import com.lornetra.talriLia.providers.decisionsupport.model.Row;
import com.lornetra.talriLia.providers.decisionsupport.model.Section;
import com.lornetra.talriLia.providers.decisionsupport.view.DecisionSupportSectionView;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.lornetra.talriLia.view.disease.TelemedicineActivity;
import com.lornetra.talriLia.view.med.MedicationsView;
import com.lornetra.talriLia.view.provider.NetworkManager;
import com.lornetra.talriLia.view.provider.PhysicianSubspecialties;
import com.lornetra.talriLia.view.provider.ProviderClicks;
import com.lornetra.talriLia.view.provider.ProviderList;
import com.lornetra.talriLia.widget.DecisionSupportAlertDialog;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose fields carry state from the location callback to the fetch callback, the render
 * step and the row-tap handler; most fields are package-private and filled in as those callbacks
 * arrive.
 */
public class DecisionSupportActivity extends TalriliaBaseActivity {
    /**
     * Matched against a row's data type both to relabel rows in the convenient-options section and
     * to open the advice-lines web page on tap.
     */
    public static final String ROW_DATA_TYPE_ADVICE_LINES = "NurseAdviceLine";
    /**
     * Matched against a row's data type to relabel it with the co-brand telemedicine label and to
     * open TelemedicineActivity on tap.
     */
    public static final String ROW_DATA_TYPE_TELEMEDICINE = "Telemedicine";
    /**
     * Assigned only inside the location callback; section views are appended here, and the ED
     * pop-up logic scans its children to find the divert row.
     */
    LinearLayout mSectionHolder;
    /**
     * Set in onDecisionMade from the decision type and used as the analytics category for the
     * captureData calls made during that tap.
     */
    String mDecisionString;
    /**
     * Ids of the item whose options are shown; read from saved state or intent extras, sent to the
     * fetch, and embedded in analytics strings and the advice, medication and specialties intents.
     */
    long mItemId, mItemIdSecondary;
    /**
     * mDecisionType selects behavior in several switches (1, 3 and 4 are handled); mCoBrandId is 0
     * when no co-brand data is saved and is appended to ED pop-up analytics.
     */
    int mDecisionType, mCoBrandId;
    View mProgress;
    /**
     * Kept so that mApiRunnable can render the sections after the optional asynchronous on-site
     * clinic request has finished.
     */
    DecisionSupport mResult;
    /**
     * Unrounded coordinates from the geocoder; used in the on-site clinic query and passed to the
     * home health provider list.
     */
    double mLat, mLng;
    String mAddress;
    NarrowNetworkCoBrandData mCoBrandData;
    /**
     * Points to the same object that stays in mResult's section list, so the identity check during
     * rendering finds it and the inserted On-Site row shows up in that section.
     */
    Section mConvenientOptions;
    /**
     * All three flags must be true for the On-Site Clinic row to be added: the co-brand supports
     * on-site clinics, the clinic request returned 200, and the Retail Clinic row was recommended.
     */
    boolean mHasEmployerClinics, mHasOnsiteClinics = false, mIsRetailRecommended = false;
    private ProviderManager mManager;
    /**
     * Created in onCreate and used only for the on-site clinic availability request.
     */
    RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decision_support);

        // Volley queues are tied to this context and must exist before onDecisionSupportFetched
        // can add its request.
        mQueue = Volley.newRequestQueue(this);
        // Used only for the first location resolution; goToSelection builds its own manager for
        // each tap.
        mManager = new ProviderManager(new NetworkManager(this), "https://www.care-portal.example");

        // Built once so the no-location branch below and the geocoder's onException show the same
        // message.
        final Toast toast = Toast.makeText(this, "Location could not be determined", Toast.LENGTH_SHORT);

        // Only one of address and location is needed; the branch at the end of onCreate prefers
        // location and falls back to geocoding the address.
        mAddress = getIntent().getExtras().getString("address");
        Location location = (Location) getIntent().getExtras().getParcelable("location");
        // Everything that depends on location runs inside this callback, so nothing is fetched or
        // shown until the location has been resolved.
        ProviderManager.GeocoderListener listener = new ProviderManager.GeocoderListener() {
            @Override
            public void onLocationReceived(double newLatitude, double newLongitude) {

                // Rounds lat/lng to the nearest tenth
                float roundedLatitude = (float) Math.round(newLatitude * 10) / 10;
                // Example: a longitude of -122.4194 times 10 is -1224.194, which Math.round turns
                // into -1224; the float cast comes before the division, so -1224f / 10 gives
                // -122.4 rather than a truncated whole number.
                float roundedLongitude = (float) Math.round(newLongitude * 10) / 10;
                // Gets the general postal code of the given location
                String postalCode = LocationUtil.getGeneralPostalCode(getApplicationContext(), newLatitude, newLongitude);
                // Logs location
                AnalyticsService.trackLocationSetByUser(getApplicationContext(), mAddress, postalCode, roundedLatitude, roundedLongitude);

                // The rounded values go only to analytics, while the full precision values are
                // kept for the clinic query and provider intents.
                mLat = newLatitude;
                mLng = newLongitude;
                // These views are looked up here rather than earlier, but still before the fetch
                // below, which mApiRunnable and onDecisionMade depend on.
                mSectionHolder = (LinearLayout) findViewById(R.id.sectionHolder);
                mProgress = findViewById(R.id.progress);
                mProgress.setVisibility(View.VISIBLE);

                // Fields start at 0, so a value of 0 or less means the id is not known yet. Saved
                // state is tried first, then the intent extras. A missing saved key reads as -1,
                // so the extras fallback is reached whenever saved state does not hold the
                // value.
                if (mItemId <= 0) {
                    mItemId = (savedInstanceState != null)
                            ? savedInstanceState.getLong("com.lornetra.talriLia.decisionSupport.conditionId", -1) : -1;
                    if (mItemId == -1) {
                        Bundle extras = getIntent().getExtras();
                        // Bundle.getLong without a default returns 0 when the key is absent, so an
                        // extra that is missing leaves the id at 0, while a null extras bundle
                        // gives -1.
                        mItemId = (extras != null) ? extras.getLong("com.lornetra.talriLia.decisionSupport.conditionId") : -1;
                    }
                }

                // Uses the same saved-state-then-extras order as the primary id; 0 is what an
                // absent extra yields.
                if (mItemIdSecondary <= 0) {
                    mItemIdSecondary = (savedInstanceState != null)
                            ? savedInstanceState.getLong("com.lornetra.talriLia.decisionSupport.conditionIdSecondary", -1) : -1;
                    if (mItemIdSecondary == -1) {
                        Bundle extras = getIntent().getExtras();
                        mItemIdSecondary = (extras != null) ? extras
                                .getLong("com.lornetra.talriLia.decisionSupport.conditionIdSecondary") : -1;
                    }
                }

                // Bundle.getInt likewise returns 0 for an absent key, and 0 matches no case in
                // this class's switches, so no type-specific handling runs.
                if (mDecisionType <= 0) {
                    mDecisionType = (savedInstanceState != null)
                            ? savedInstanceState.getInt("com.lornetra.talriLia.decisionSupport.decisionType", -1) : -1;
                    if (mDecisionType == -1) {
                        Bundle extras = getIntent().getExtras();
                        mDecisionType = (extras != null) ? extras.getInt("com.lornetra.talriLia.decisionSupport.decisionType")
                                : -1;
                    }
                }

                // Null means no co-brand: the id becomes 0, employer clinics are off, and the
                // telemedicine and advice-line labels keep their defaults.
                mCoBrandData = NarrowNetworkHelper.getSavedCoBrandData(mContext);
                mHasEmployerClinics = (mCoBrandData != null && mCoBrandData.hasOnsiteClinics());
                mCoBrandId = (mCoBrandData != null) ? mCoBrandData.getId() : 0;

                // The result is delivered to mApiListener; the secondary id, decision type and
                // co-brand id are sent along so the server can tailor the sections.
                DecisionSupportWorker.getDecisionSupport(
                        "https://www.care-portal.example", mItemId,
                        mItemIdSecondary, mApiListener, mDecisionType, mCoBrandId, new NetworkManager(mContext));
            }

            @Override
            public void onException(Exception e) {
                // On a geocoding failure only the toast appears; the progress view was never made
                // visible, because that happens only on success.
                e.printStackTrace();
                toast.show();
            }
        };

        // Neither an address nor a location means nothing is fetched; a parceled location skips
        // geocoding, and an address string is geocoded otherwise.
        if (TextUtils.isEmpty(mAddress) && location == null) {
            toast.show();
        } else if (location != null) {
            mManager.setLocation(location.getLatitude(), location.getLongitude(), listener);
        } else {
            mManager.setLocation(mAddress, listener);
        }
    }

    /**
     * Track user navigation for Appboy segmentation.
     */
    @Override
    public void onResume() {
        // Runs on every resume, so returning from a provider list or a dialog logs the event
        // again.
        super.onResume();

        appBoyEvent("find_medical_help_clicked");
    }

    /**
     * Wrapper for tracking Appboy events
     *
     * @param event The event string we'd like to track.
     */
    final void appBoyEvent(final String event) {
        // The wrapper decides when to proceed; the event reaches the event-tracking SDK only from
        // inside its completion callback.
        AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this, event,
                new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
                    @Override
                    public void onCustomLogWithOptionalTestingSupportCompleted() {
                        Appboy.getInstance(DecisionSupportActivity.this).logCustomEvent(event);
                    }
                });
    }

    @Override
    protected Class<? extends Activity> getProviderViewClass(
            int category) {
        // The category is ignored; every category maps to the same provider list class.
        return PROVIDERS_LIST_CLASS;
    }

    /**
     * Called by a section view when a row is tapped: it logs analytics, handles the cost row,
     * refuses rows that are not recommended, then routes by the row's data type.
     */
    DecisionSupportWorker.DecisionSupportListener mListener = new DecisionSupportWorker.DecisionSupportListener() {
        @Override
        public void onDecisionMade(final Section section, final Row row) {
            // Type 1 also logs a view event for three rows matched exactly by title; types 3 and 4
            // only set the analytics category.
            switch (mDecisionType) {
                case 1:
                    mDecisionString = "disease_decision_support";

                    if (row.getTitle() != null && row.getTitle().equals("Emergency Department")) {
                        appBoyEvent("condition_emergency_department_viewed");
                    } else if (row.getTitle() != null && row.getTitle().equals("Urgent Care")) {
                        appBoyEvent("condition_urgent_care_viewed");
                    } else if (row.getTitle() != null && row.getTitle().equals("Retail Clinic")) {
                        appBoyEvent("condition_retail_clinic_viewed");
                    }

                    break;
                case 3:
                    mDecisionString = "procedure_decision_support";
                    break;
                case 4:
                    mDecisionString = "medication_decision_support";
                    break;
            }

            // Logs every tap on a row that has data, with the row's data type and id, before any
            // routing happens.
            if (row.getData() != null) {
                captureData(mDecisionString, mItemId, row.getData().getType(), ""
                        + row.getData().getId());
            }

            // Opens the cost page and forces the row to recommended so the gate below lets it
            // through; example: type 3 with data id 42 opens "/customers/costs?procedure_id=42",
            // and other types use condition_id.
            if (section.getName().equals("estimated-cost") && row.getData() != null) {
                captureData(mDecisionString, 0, "cost", "disease_id=" + mItemId);
                row.setRecommended(true);
                String costsUrl = String.format("%s/customers/costs?%s=%d",
                        "https://www.care-portal.example",
                        (mDecisionType == 3) ? "procedure_id" : "condition_id",
                        row.getData().getId());
                Intent costIntent = new Intent(DecisionSupportActivity.this, WebViewSimple.class);
                costIntent.putExtra("sessionId", mSessionId);
                costIntent.putExtra("url", costsUrl);
                startActivity(costIntent);
            }

            // Rows that are not recommended only show a toast and never navigate.
            if (!row.isRecommended()) {
                Toast.makeText(mContext, "This option is not recommended. Please select something else.",
                        Toast.LENGTH_SHORT).show();
            } else {
                // Read again from storage at tap time rather than taken from mCoBrandData.
                NarrowNetworkCoBrandData coBrandData = NarrowNetworkHelper.getSavedCoBrandData
                        (DecisionSupportActivity.this);

                boolean edPopupIsEnabled = false;

                if (coBrandData != null) {
                    edPopupIsEnabled = coBrandData.isDecisionSupportPopup();
                }

                // Routing needs a data type; the cost row built for procedures has none, so it
                // stops here after opening its page. Branches are tested in order and the first
                // match wins.
                if (row.getData() != null && row.getData().getType() != null) {
                    // The ED pop-up applies only when the co-brand enables it and the tapped row
                    // is facility category 1; otherwise the row falls through to the ordinary
                    // routing below.
                    if (edPopupIsEnabled
                            && row.getData().getType().equals("MedicalFacilityCategory")
                            && row.getData().getId() == 1) {
                        NarrowNetworkCoBrandData.EdPopup edPopup = coBrandData.getEdPopup();
                        // The pop-up image is the base URL joined with the row's own
                        // decision-support path.
                        String edPopupImage = "https://www.care-portal.example" + row.getDecisionSupportUrl();
                        String edPopupText = edPopup.getText();
                        String edPopupButton1 = edPopup.getLinkTextContinue();
                        String edPopupButton2 = edPopup.getLinkTextDivert();

                        boolean divertRowIsRecommended = false;
                        int divertRowCategoryId = 0;
                        String divertRowType = "";

                        // Looks through the rendered sections for the row whose data id equals the
                        // pop-up's type id; break leaves only the inner row loop, so a match in a
                        // later section overwrites an earlier one.
                        for (int i = 0; i < mSectionHolder.getChildCount(); i++) {
                            View v = mSectionHolder.getChildAt(i);
                            if (v instanceof DecisionSupportSectionView) {
                                for (Row divertRow : ((DecisionSupportSectionView) v).getSection().getRows()) {
                                    if (divertRow.getData() != null
                                            && divertRow.getData().getType() != null
                                            && divertRow.getData().getId() == edPopup.getTypeId()) {
                                        divertRowIsRecommended = divertRow.isRecommended();
                                        divertRowCategoryId = divertRow.getData().getId();
                                        divertRowType = divertRow.getData().getType();

                                        break;
                                    }
                                }
                            }
                        }

                        // When the divert target is recommended, the dialog offers both choices,
                        // and a MedicalSpecialty target makes its option open physicians;
                        // otherwise the user goes straight to the tapped category's facility list.
                        if (divertRowIsRecommended) {
                            ProviderManager.ProviderType type = ProviderManager.ProviderType.medical_facilities;

                            if (divertRowType.equals("MedicalSpecialty")) {
                                type = ProviderManager.ProviderType.physicians;
                            }

                            // Id 1 is the continue option, which onClickOption maps to "continue"
                            // and to the continue analytics call.
                            showDecisionSupportAlertDialog(type, 1, divertRowCategoryId,
                                    edPopupButton1, edPopupButton2, edPopupText);

                        } else {
                            goToSelection(ProviderManager.ProviderType.medical_facilities,
                                    row.getData().getId());
                        }

                    } else if (row.getTitle().equals("Home Health Care")) {
                        final Intent intent = new Intent();
                        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                        alert.setTitle("Enter zip code:");

                        LinearLayout layout = new LinearLayout(mContext);
                        final EditText text = new EditText(mContext);
                        // Pattern.matches must match the whole string, so "12345" or "12345-6789"
                        // is prefilled but "Main St 12345" is not.
                        if (mAddress != null && !TextUtils.isEmpty(mAddress)
                                && Pattern.matches("([0-9]{5}|[0-9]{5}-[0-9]{4})", mAddress)) {
                            text.setText("");
                            text.append(mAddress);
                        }

                        // Converts 10dp to pixels for the current screen; at density 2.0 that
                        // gives 20px of padding on each side.
                        int padding = (int) Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
                        layout.setPadding(padding, padding, padding, padding);
                        text.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        layout.addView(text);
                        alert.setView(layout);

                        // Null listeners here; the real handlers are attached in onShow, so an
                        // invalid ZIP keeps the dialog open instead of dismissing it
                        // automatically.
                        alert.setPositiveButton("OK", null);
                        alert.setNegativeButton("Cancel", null);

                        final AlertDialog dialog = alert.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            public void onShow(DialogInterface dialogInterface) {
                                // The dialog's buttons exist only once it is shown, which is why
                                // the handlers are attached inside onShow.
                                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                Button c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String zip = text.getText().toString();
                                        // On a valid ZIP it opens the provider list for category
                                        // 12 with the ZIP and stored coordinates and dismisses the
                                        // dialog by hand; otherwise only a toast appears.
                                        if (Pattern.matches("([0-9]{5}|[0-9]{5}-[0-9]{4})", zip)) {
                                            captureData(ProviderClicks.HOME_HEALTH_CARE, 0, "location_submitted");
                                            intent.setClass(mContext, ProviderList.class);
                                            intent.putExtra("ZIP", zip);
                                            intent.putExtra("CATEGORY", 12L);
                                            intent.putExtra("CATEGORY_NAME", "Home Health Care");
                                            intent.putExtra("LATITUDE", mLat);
                                            intent.putExtra("LONGITUDE", mLng);
                                            intent.putExtra("TYPE", ProviderManager.ProviderType.home_health_care);
                                            startActivity(intent);
                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(mContext, "Please enter a valid ZIP code.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                c.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Cancel logs the abandoned prompt before closing the
                                        // dialog.
                                        captureData(ProviderClicks.HOME_HEALTH_CARE, 0, "location_cancelled");
                                        dialog.cancel();
                                    }
                                });
                            }
                        });
                        dialog.show();
                    } else if (row.getData().getType().equals("Medication")) {
                        String mAvailability = "";
                        if (row.getData().getFilterOn().equals("prescription")) {
                            mAvailability = "rx";
                        } else {
                            mAvailability = row.getData().getFilterOn();
                        }
                        captureData(mDecisionString, 0, "selection", "disease_id=" + mItemId + "&medication=" + mAvailability);
                        Intent i = new Intent(mContext, MedicationsView.class);
                        i.putExtra("diseaseId", mItemId);
                        i.putExtra("medicationAvailability", mAvailability);
                        startActivity(i);
                    } else if (row.getData().getType()
                            .equals("MedicalFacilityCategory")
                            && row.getData().getId() == 4) {
                        goToSpecialties();
                    } else if (row.getData().getType()
                            .equals("MedicalFacilityCategory")) {
                        captureData(mDecisionString, 0, "selection", "disease_id=" + mItemId + "&medical_facility_category_id="
                                + row.getData().getId());
                        goToSelection(ProviderManager.ProviderType.medical_facilities, row.getData().getId());
                    } else if (row.getData().getType().equals("MedicalSpecialty")) {
                        captureData(mDecisionString, 0, "selection", "disease_id=" + mItemId + "&medical_specialty_id="
                                + row.getData().getId());
                        goToSelection(ProviderManager.ProviderType.physicians, row.getData().getId());
                    } else if (row.getData().getType().equals(ROW_DATA_TYPE_ADVICE_LINES)) {
                        captureData(mDecisionString, 0, "nurse_advice_line", "disease_id=" + mItemId);
                        Intent intentAdviceLines = new Intent(DecisionSupportActivity.this, WebViewSimple.class);
                        intentAdviceLines.putExtra("sessionId", mSessionId);
                        intentAdviceLines.putExtra("url", getAdviceLinesUrl());
                        intentAdviceLines.putExtra("title", getAdviceLinesLabel());
                        startActivity(intentAdviceLines);
                    } else if (row.getData().getType().equals(ROW_DATA_TYPE_TELEMEDICINE)) {
                        captureData(mDecisionString, 0, "telemedicine", "disease_id=" + mItemId);
                        Intent intentTelemedicine = new Intent(DecisionSupportActivity.this,
                                TelemedicineActivity.class);
                        intentTelemedicine.putExtra("sessionId", mSessionId);
                        startActivity(intentTelemedicine);
                    }
                }
            }
        }
    };

    /**
     * Re-reads the original location extras and hands them to the base class showProviders with
     * category 4 and both item ids.
     */
    final void goToSpecialties() {
        String address = getIntent().getExtras().getString("address");
        Location location = (Location) getIntent().getExtras().getParcelable("location");
        showProviders(location, address, 4, mItemId, mItemIdSecondary);
    }

    final String getAdviceLinesUrl() {
        // The member id goes into the query string, giving a URL of the form
        // ADVICE_LINES_URL?family_member_id=<id>.
        String memberId = AuthCore.getInstance().getMemberId();
        return String.format("%s?family_member_id=%s", NonDbConstants.url.ADVICE_LINES_URL, memberId);
    }

    /**
     * Falls back to "Telemedicine" when there is no co-brand data or its label is empty.
     */
    final String getTelemedicineLabel() {
        return mCoBrandData != null && !TextUtils.isEmpty(mCoBrandData.getTelemedicineLabel()) ?
                mCoBrandData.getTelemedicineLabel() : "Telemedicine";
    }

    /**
     * Falls back to "Advice Lines" when there is no co-brand data or its label is empty.
     */
    final String getAdviceLinesLabel() {
        return mCoBrandData != null && !TextUtils.isEmpty(mCoBrandData.getAdviceLinesLabel()) ?
                mCoBrandData.getAdviceLinesLabel() : "Advice Lines";
    }

    /**
     * Resolves the location again with a new manager, then builds the provider intent inside the
     * callback; facilities get the resolved coordinates, while physicians get the original address
     * and location.
     */
    final void goToSelection(final ProviderManager.ProviderType type, final int category) {
        final String address = getIntent().getExtras().getString("address");
        final Location location = (Location) getIntent().getExtras().getParcelable("location");
        ProviderManager manager = new ProviderManager(new NetworkManager(mContext),
                "https://www.care-portal.example");
        ProviderManager.GeocoderListener listener = new ProviderManager.GeocoderListener() {
            @Override
            public void onLocationReceived(double newLatitude, double newLongitude) {
                Intent intent = new Intent();
                intent.putExtra("TYPE", type);
                // The int category is widened to long, matching the long CATEGORY extra used for
                // home health.
                intent.putExtra("CATEGORY", (long) category);
                switch (type) {
                    case medical_facilities:
                        intent.setClass(mContext, ProviderList.class);
                        intent.putExtra("LATITUDE", newLatitude);
                        intent.putExtra("LONGITUDE", newLongitude);
                        break;

                    case physicians:
                        intent.setClass(mContext, PhysicianSubspecialties.class);
                        intent.putExtra("ADDRESS", address);
                        intent.putExtra("LOCATION", location);
                        break;
                }
                startActivity(intent);
            }

            @Override
            public void onException(Exception e) {
                // A failure here only prints the trace; the user stays on this screen with no
                // message.
                e.printStackTrace();
            }
        };
        // A parceled location is preferred; with neither a location nor an address, only a toast
        // is shown.
        if (location != null) {
            manager.setLocation(location.getLatitude(), location.getLongitude(), listener);
        } else {
            if (!TextUtils.isEmpty(address)) {
                manager.setLocation(address, listener);
            } else {
                Toast.makeText(mContext, "No location was provided", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds the most recent pop-up and is replaced each time showDecisionSupportAlertDialog runs.
     */
    private DecisionSupportAlertDialog mDecisionSupportAlertDialog;

    /**
     * Navigates first, then logs; for facilities, ids 1, 2, 3 and 13 map to continue, urgent care,
     * retail and on-site, for physicians 1196 maps to family practice, and any other id stays
     * "divert".
     */
    private DecisionSupportAlertDialog.DecisionSupportAlertDialogListener mDecisionSupportAlertDialogListener =
            new DecisionSupportAlertDialog.DecisionSupportAlertDialogListener() {
                @Override
                public void onClickOption(ProviderManager.ProviderType type, int id) {
                    goToSelection(type, id);

                    String divertType = "divert";

                    if (type == ProviderManager.ProviderType.medical_facilities) {
                        switch (id) {
                            case 1:
                                divertType = "continue";
                                break;
                            case 2:
                                divertType = "urgent_care_divert";
                                break;
                            case 3:
                                divertType = "retail_clinic_divert";
                                break;
                            case 13:
                                divertType = "onsite_clinic_divert";
                                break;
                        }
                    } else {
                        switch (id) {
                            case 1196:
                                divertType = "family_practice_divert";
                                break;
                        }
                    }
                    captureData(ProviderClicks.ED_POP_UP, 0, divertType, "disease_id="
                            + mItemId + "&medical_facility_category_id=" + id
                            + "&co-brand_id=" + mCoBrandId);

                    // Only id 1 counts as continue; every other choice, whatever its type, is
                    // tracked as going back.
                    if(id == 1) {
                        // The user chose continue
                        AnalyticsService.trackErDivertContinue(getApplicationContext(), Long.toString(id), Long.toString(mItemId));
                    } else{
                        // The user diverted somewhere else
                        AnalyticsService.trackErDivertGoBack(getApplicationContext(), Long.toString(id), Long.toString(mItemId));
                    }
                }
            };

    /**
     * Logs that the pop-up was shown, with an empty action and category 1, then builds the dialog
     * with the continue option's type and id, the divert id and the co-brand texts.
     */
    public void showDecisionSupportAlertDialog(ProviderManager.ProviderType type, int id,
                                               int divertId, String buttonContinue,
                                               String buttonDivert, String text) {

        // when called, show the dialog box
        // and capture the event where the pop up was triggered
        captureData(ProviderClicks.ED_POP_UP, 0, "", "disease_id=" + mItemId
                + "&medical_facility_category_id=1&co-brand_id=" + mCoBrandId);

        AnalyticsService.showErDivertScreen(getApplicationContext(), "1", Long.toString(mItemId));

        mDecisionSupportAlertDialog = new DecisionSupportAlertDialog(
                this, type, id, divertId, buttonContinue, buttonDivert, text,
                mDecisionSupportAlertDialogListener);
        mDecisionSupportAlertDialog.show();
    }

    /**
     * Runs three passes over the sections: annotate or trim them, fold some into one combined
     * section, and for procedures append a cost row. It then either checks on-site clinics or
     * renders at once.
     */
    DecisionSupportWorker.DecisionSupportApiHelperListener mApiListener = new DecisionSupportWorker.DecisionSupportApiHelperListener() {
        @Override
        public void onDecisionSupportFetched(DecisionSupport data) {
            String memberId = AuthCore.getInstance().getMemberId();
            mResult = data;
            boolean staticMedicalSpecialties = false;

            for (int count = 0; count < data.getSections().size(); count++) {
                Section section = data.getSections().get(count);

                if (section.getName().equals("acute-care-facilities")) {
                    // Decrementing count2 after a removal keeps the index on the row that shifted
                    // into that slot; removing index 2 of A,B,C,D would otherwise skip D.
                    for (int count2 = 0; count2 < section.getRows().size(); count2++) {
                        Row row = section.getRows().get(count2);

                        // Remembers whether Retail is recommended
                        if (row.getTitle().equals("Retail Clinic")) {
                            mIsRetailRecommended = row.isRecommended();

                        } else if (row.getTitle().equals("Outpatient Clinic")) {
                            // Removes the outpatient row that is displayed.
                            section.getRows().remove(count2--);
                        }
                    }
                } else if (section.getName().equals("convenient-options")) {
                    // Saved for mApiRunnable, which may insert the On-Site row and gives this
                    // section's view its wrapping rules; titles change only when co-brand data
                    // exists.
                    mConvenientOptions = section;
                    if (mCoBrandData != null) {
                        for (Row row : section.getRows()) {
                            if (row.getData().getType().equals(ROW_DATA_TYPE_TELEMEDICINE)) {
                                row.setTitle(getTelemedicineLabel());
                            } else if (row.getData().getType().equals(ROW_DATA_TYPE_ADVICE_LINES)) {
                                row.setTitle(getAdviceLinesLabel());
                            }
                        }
                    }
                } else if (section.getName().equals("static-medical-specialties")) {
                    // The flag makes the combined section below use the name "Additional Care
                    // Options" so it does not share the "Care Options" name.
                    section.setName("Care Options");

                    staticMedicalSpecialties = true;
                }
            }

            // Rows of four named sections are collected and their sections removed; estimated-cost
            // is moved to the end. The size check stops the loop from moving it again once it is
            // last.
            List<Section> sections = data.getSections();
            ArrayList<Row> moveRows = new ArrayList<>();
            for (int count = 0; count < sections.size(); count++) {
                Section section = sections.get(count);
                if (section.getName().equals("medical-facility-sub-categories")) {
                    moveRows.addAll(section.getRows());
                    sections.remove(count--);
                } else if (section.getName().equals("home-health-care")) {
                    moveRows.addAll(section.getRows());
                    sections.remove(count--);
                } else if (section.getName().equals("medical-specialties")) {
                    moveRows.addAll(section.getRows());
                    sections.remove(count--);
                } else if (section.getName().equals("medications")) {
                    moveRows.addAll(section.getRows());
                    sections.remove(count--);
                } else if (section.getName().equals("estimated-cost") && (count < sections.size() - 1)) {
                    // Moves the Estimated Cost section to the end.
                    sections.remove(count--);
                    sections.add(section);
                }
            }

            // The collected rows are turned back into JSON because a Section is built from JSON;
            // the new section goes before the last one, so with three sections it lands at index
            // 2, or at 0 if none remain.
            if (moveRows.size() > 0) {
                JSONObject obj = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    for (Row row : moveRows) {
                        Data dataType = row.getData();

                        JSONObject objRow = new JSONObject();
                        JSONObject objData = new JSONObject();

                        objData.put("id", dataType.getId());
                        objData.put("filter_on", dataType.getFilterOn());
                        objData.put("type", dataType.getType());
                        objData.put("category", dataType.getCategory());
                        objRow.put("title", row.getTitle());
                        objRow.put("recommended", row.isRecommended());
                        objRow.put("icon_server_id", row.getIconServerId());
                        objRow.put("data", objData);
                        array.put(objRow);
                    }
                    obj.put("header", "");
                    obj.put("footer", "");
                    obj.put("name", (staticMedicalSpecialties) ? "Additional Care Options" : "Care Options");
                    obj.put("rows", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Section section = new Section(obj);
                sections.add((sections.size() == 0) ? 0 : sections.size() - 1, section);
            }

            // Procedures get one estimated-cost section appended after the merge, so it ends up
            // last; its single row carries the item id and has no data type.
            if (mDecisionType == 3) {
                JSONObject obj = new JSONObject();
                JSONArray array = new JSONArray();
                JSONObject objRow = new JSONObject();
                JSONObject objData = new JSONObject();

                try {
                    objData.put("id", mItemId);

                    objRow.put("icon_server_id", "dollar");
                    objRow.put("recommended", true);
                    objRow.put("title", "Estimated Cost");
                    objRow.put("data", objData);

                    array.put(objRow);

                    obj.put("header", "");
                    obj.put("footer", "");
                    obj.put("name", "estimated-cost");
                    obj.put("rows", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Section section = new Section(obj);
                sections.add(section);
            }

            // Stores the reworked list back on the response that mResult already points to.
            data.setSections(sections);

            // Locale.US keeps a dot as the decimal separator, so %f writes a latitude like
            // 37.774900, which a comma locale would render with a comma.
            String url = String.format(Locale.US, "%s/api/v1/employer_solutions/provider_onsite_clinics?family_member_id=" +
                            "%s&lat=%f&lng=%f",
                    "https://www.care-portal.example",
                    memberId, mLat, mLng);

            // Checks the decisionType, whether Retail is recommended based on that data, and whether a member id
            // is available
            if (mDecisionType == 1
                    && mIsRetailRecommended
                    && !TextUtils.isEmpty(memberId)) {
                // Runs only for decision type 1 with a recommended Retail Clinic and a known
                // member; whether the request fails or succeeds, mApiRunnable runs once, and only
                // status 200 sets the flag.
                mQueue.add(new Request<NetworkResponse>(Request.Method.GET, url,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mProgress.setVisibility(View.GONE);

                                mApiRunnable.run();
                            }
                        }) {
                    @Override
                    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                        // The raw response is passed through, and its cache headers come from the
                        // response itself.
                        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
                    }

                    @Override
                    protected void deliverResponse(NetworkResponse response) {
                        if (response.statusCode == 200) {
                            mHasOnsiteClinics = true;
                        }

                        mApiRunnable.run();
                    }
                });
            } else {
                mApiRunnable.run();
            }
        }
    };

    /**
     * Renders the sections after the data is ready; it runs from the fetch callback or after the
     * on-site clinic request, and reads the flags those steps set.
     */
    Runnable mApiRunnable = new Runnable() {
        @Override
        public void run() {
            // Hiding the progress view again here, after the error path has already hidden it, has
            // no further effect.
            mProgress.setVisibility(View.GONE);

            switch (mDecisionType) {
                case 1:
                    // Adds the On-Site Clinic row when Retail is recommended and the user
                    // has access to on-site clinics

                    if (mIsRetailRecommended && mHasEmployerClinics && mHasOnsiteClinics
                            && mConvenientOptions != null) {

                        List<Row> rows = mConvenientOptions.getRows();

                        // Builds the row from the same JSON keys the server rows use, so Row
                        // parses it like any other row.
                        JSONObject obj = new JSONObject();
                        JSONObject objData = new JSONObject();
                        try {
                            objData.put("category", "On-Site Clinic");
                            objData.put("id", 13);
                            objData.put("type", "MedicalFacilityCategory");
                            obj.put("title", "On-Site Clinic");
                            obj.put("icon_server_id", "onsite");
                            obj.put("recommended", true);
                            obj.put("data", objData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Row onSiteRow = new Row(obj);

                        // Inserting at index 1 places On-Site second, or first when
                        // convenient-options has no rows. Id 13 matches the
                        // onsite_clinic_divert mapping used by the ED pop-up.
                        rows.add(Math.min(1, rows.size()), onSiteRow);

                        // Sets the same list back on the section; since mConvenientOptions is
                        // still in mResult, the new row is rendered below.
                        mConvenientOptions.setRows(rows);
                    }
                    break;
                case 3:
                    break;
                case 4:
                    break;
            }

            // Sections with null or empty rows get no view; every shown view gets the shared tap
            // listener, and only the convenient-options view gets wrapping rules.
            for (Section section : mResult.getSections()) {
                if (section.getRows() != null && section.getRows().size() != 0) {
                    DecisionSupportSectionView view = new DecisionSupportSectionView(DecisionSupportActivity.this);
                    mSectionHolder.addView(view);
                    view.setSection(section);
                    view.setDecisionSupportListener(mListener);

                    if (section == mConvenientOptions) {
                        view.setWrappingRules(2, true);
                    }
                }
            }
        }
    };

    @Override
    protected int getLoadingDialogThemeId() {
        // Returns 0 to the base class as the loading dialog theme id.
        return 0;
    }
}
