/*
 * Shows the top-level provider categories for a location passed in the launching intent, as either
 * a Location or an address string. The location is resolved through ProviderManager, and only its
 * geocoder callback fetches categories for the signed-in member. Each category is then merged with
 * FacilityType defaults, sorted, and shown with two search entries added at the end. goToCategory
 * is the single place a category turns into navigation, used both for a list tap and for the
 * category requested at launch. The finish(String) overload is the common exit for every failure
 * path.
 */
package com.lornetra.talriLia.view.provider;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.appboy.Appboy;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.util.LocationUtil;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.enums.FacilityType;
import com.lornetra.talriLia.providers.models.Category;
import com.lornetra.talriLia.view.provider.adapters.CategoryAdapter;
import com.talrilia.auth.AuthCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Show a list of top-level categories of health care providers and resolve address to location.
 */
public class FacilityCategories extends TalriliaBaseActivity {

    /**
     * Shown until the category list is built, then hidden.
     */
    ProgressBar mProgress;
    /**
     * Hidden until the categories arrive, then made visible at the same moment the progress bar is
     * hidden.
     */
    View mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_list);
        mProgress = (ProgressBar)findViewById(R.id.progress);
        mContent = findViewById(R.id.content);

        // Icons must be registered with FacilityType before the category callback calls
        // type.icon().
        FacilityType.setIcons(getIconArray());

        // Get intent and get extras
        Intent intent = getIntent();
        // Either "location" or "address" must be supplied; onCreate's last block finishes when
        // both are missing.
        final Location location = intent.getParcelableExtra("location");
        final String address = intent.getStringExtra("address");
        // Optional; when set and matching a fetched category, that category opens directly instead
        // of waiting for a tap.
        final FacilityType facilityType = (FacilityType) intent.getSerializableExtra("facilityType");

        final String member_id = AuthCore.getInstance().getMemberId();

        // Both location resolution and the category fetch below go through this one manager.
        final ProviderManager manager = new ProviderManager(new NetworkManager(this), "https://www.provider-directory.example");

        // Resolve address to a location, then make sure we have a zip code before fetching cats.

        ProviderManager.GeocoderListener geocoderListener = new ProviderManager.GeocoderListener() {
            @Override
            public void onLocationReceived(double latitude, double longitude) {
                // Rounded to one decimal place before being reported
                final float approximateLatitude = Math.round(latitude*10.0)/10.0f;
                // For example, longitude -122.3321 becomes round(-1223.321) = -1223, then -122.3f.
                final float approximateLongitude = Math.round(longitude*10.0)/10.0f;
                // The postal code is looked up from the unrounded coordinates, so only the
                // analytics coordinates lose precision.
                final String zipCode = LocationUtil.getGeneralPostalCode(getApplicationContext(), latitude, longitude);

                AnalyticsService.trackLocationSetByUser(getApplicationContext(), address, zipCode,
                        approximateLatitude, approximateLongitude);
                // Categories are fetched only after a location resolves, so the raw latitude and
                // longitude stay in scope for goToCategory.
                manager.getCategories(member_id, new ProviderManager.CategoryListener() {
                    @Override
                    public void onCategoriesReceived (List < Category > categories) {
                        // Fewer than two categories, including an empty list, is treated as a
                        // failed fetch.
                        if (categories.size() > 1) {
                            //got categories, fill in details from the FacilityType enum.
                            //If the type requested at launch matches, go straight to that category.
                            for (int i = 0; i < categories.size(); i++) {
                                Category category = categories.get(i);
                                // A null type means the server sent an id that FacilityType does
                                // not know, and such a category gets no icon from the enum.
                                FacilityType type = FacilityType.getTypeById(category.getId());
                                String detailText;
                                int displayOrder;
                                if (type == null) {
                                    detailText = category.getDetailText();
                                    // Unknown categories with no order sort last. For example,
                                    // order 0 becomes Integer.MAX_VALUE.
                                    displayOrder = category.getDisplayOrder() == 0 ?
                                            Integer.MAX_VALUE :
                                            category.getDisplayOrder();
                                } else {
                                    // Server text wins unless it is null or empty; only then does
                                    // the enum's detail fill in.
                                    detailText = TextUtils.isEmpty(category.getDetailText()) ?
                                            type.detail() :
                                            category.getDetailText();
                                    // A server order of 0 means unset, so known types fall back to
                                    // the enum's order.
                                    displayOrder = category.getDisplayOrder() == 0 ?
                                            type.order() :
                                            category.getDisplayOrder();
                                    //Known types use the enum's icon.
                                    category.setResource(type.icon());
                                }
                                category.setDetailText(detailText);
                                category.setDisplayOrder(displayOrder);
                                // The comparison is by enum identity, so a null facilityType never
                                // matches.
                                if (facilityType != null && type == facilityType) {
                                    // Go straight to the category requested at launch
                                    goToCategory(category, location, address, latitude, longitude);
                                    // Home health care asks for a zip in a dialog on this screen,
                                    // so the list is still built behind it. Otherwise, returning
                                    // here leaves the remaining categories unprocessed and the list
                                    // never built; the activity closes after starting the next screen.
                                    if (category.getId() != 12) {
                                        // Leaving here means the list is never filled or shown.
                                        finish();
                                        return;
                                    }
                                }
                            }

                            //sort by display order
                            Collections.sort(categories, new Comparator<Category>() {
                                @Override
                                public int compare(Category category, Category category2) {
                                    // This gives an ascending order. For example, orders 2 and 5
                                    // give -3, so the order-2 category comes first.
                                    return category.getDisplayOrder() - category2.getDisplayOrder();
                                }
                            });

                            // The two search entries are added after sorting, so they always stay
                            // at the bottom whatever their order values. Their ids -1 and -2
                            // select the search cases in goToCategory.
                            categories.add(new Category(-1, "Search for a Facility", null,
                                    R.drawable.ic_search_facility, 1000));
                            categories.add(new Category(-2, "Search for a Physician", null,
                                    R.drawable.ic_search_physician, 1001));
                            mProgress.setVisibility(View.GONE); // Hide the progress bar.
                            mContent.setVisibility(View.VISIBLE); // Show the content.
                            // The adapter gets the already enriched and sorted list, so row
                            // positions match the categories order.
                            CategoryAdapter adapter = new CategoryAdapter(getBaseContext(), categories);
                            final ListView listView = (ListView) findViewById(R.id.subcategory_list);
                            listView.setAdapter(adapter);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> a, View v, final int pos, long id) {
                                    // The analytics id is the adapter's row id, not the category
                                    // id.
                                    captureData(ProviderClicks.GOTO_FIND_A_PROVIDER, id, "");
                                    // The category is read back from the adapter by position and
                                    // passed on with the resolved coordinates.
                                    Category category = (Category) listView.getAdapter().getItem(pos);
                                    goToCategory(category, location, address, latitude, longitude);
                                }
                            });
                        } else {
                            // finish(String) shows the message and closes this screen.
                            finish("Unable to fetch categories");
                        }
                    }

                    @Override
                    public void onException(Exception error) {
                        error.printStackTrace();
                        // A failed category fetch closes the screen just like an undersized list.
                        finish("Unable to fetch categories");
                    }
                });
            }

            @Override
            public void onException(Exception error) {
                error.printStackTrace();
                // A failed geocode closes the screen before any categories are requested.
                finish("Unable to determine your location");
            }
        };

        // Resolve the location from the coordinates or the address
        if (location == null && (address == null || address.isEmpty())) {
            // Neither a Location nor a non-empty address was supplied, so there is nothing to
            // resolve.
            finish("No location was provided. This message should never show up.");
        } else {
            // When both are supplied, the coordinates take precedence and the address is only used
            // for analytics and passed along.
            if (location != null) {
                manager.setLocation(location.getLatitude(), location.getLongitude(), geocoderListener);
            }
            // When location is null, reaching this branch already guarantees a non-empty address.
            if (location == null && address.length() > 0) {
                manager.setLocation(address, geocoderListener);
            }
        }
    }

    /**
     * The Appboy custom event is logged only from the wrapper's completion callback, not directly.
     */
    private void appBoyEvent(final String eventName){
        AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this, eventName, new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
            @Override
            public void onCustomLogWithOptionalTestingSupportCompleted() {
                Appboy.getInstance(FacilityCategories.this).logCustomEvent(eventName);
            }
        });
    }

    /**
     * Do the proper navigation when the user clicks on a category.
     */
    final void goToCategory(final Category category, Location location, String address, final double latitude, final double longitude) {
        final long categoryId = category.getId();
        final Intent intent = new Intent();

        // Only these four ids log an Appboy event; every other category just navigates.
        if(categoryId == 1){
            appBoyEvent("facility_emergency_room_viewed");
        } else if (categoryId == 14){
            appBoyEvent("facility_hospital_viewed");
        } else if (categoryId == 2){
            appBoyEvent("facility_urgent_care_viewed");
        } else if (categoryId == 3){
            appBoyEvent("facility_retail_clinic_viewed");
        }

        // The ids are small, so the narrowing cast keeps the value unchanged for the cases below.
        switch ((int) categoryId) {
            case -1: // Search for a Facility
                // The search entries report analytics with id 0 and a label instead of a row id.
                captureData(ProviderClicks.GOTO_FIND_A_PROVIDER, 0, "facility_search");
                intent.putExtra("TYPE", ProviderManager.ProviderType.medical_facilities);
                intent.setClass(mContext, ProviderSearch.class);
                intent.putExtra("LATITUDE", latitude);
                intent.putExtra("LONGITUDE", longitude);
                startActivity(intent);
                break;
            case -2: // Search for a Physician
                captureData(ProviderClicks.GOTO_FIND_A_PROVIDER, 0, "physician_search");
                intent.putExtra("TYPE", ProviderManager.ProviderType.physicians);
                intent.setClass(mContext, ProviderSearch.class);
                intent.putExtra("LATITUDE", latitude);
                intent.putExtra("LONGITUDE", longitude);
                startActivity(intent);
                break;
            // Unlike the other cases, this one forwards the original Location and address, not the
            // resolved coordinates.
            case 4: // Physicians & Surgeons
                intent.setClass(mContext, ProvidersList.class);
                intent.putExtra("location", location);
                intent.putExtra("address", address);
                startActivity(intent);
                break;
            case 12: // Home Health Care
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Enter zip code:");
                LinearLayout l = new LinearLayout(mContext);
                final EditText et = new EditText(mContext);

                // The field is prefilled only when the whole address is itself a ZIP. For example,
                // "12345" or "12345-6789" matches, but "12345 Main St" does not, because
                // Pattern.matches needs the entire string to match.
                if (address != null && !TextUtils.isEmpty(address)){
                    // check for existant zip and autopopulate if exist
                    if (Pattern.matches("([0-9]{5}|[0-9]{5}-[0-9]{4})", address)){
                        et.setText("");
                        et.append(address);
                    }
                }

                float fint = 10;
                // Converts 10 dp to whole pixels. For example, at density 2.0 this is 20 px, used
                // as padding around the field.
                int dim = (int)Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fint,
                        getResources().getDisplayMetrics()));
                l.setPadding(dim, dim, dim, dim);
                et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                et.setSingleLine(true);
                l.addView(et);
                builder.setView(l);
                // Null listeners here, with the real handlers attached in onShow, keep the dialog
                // open when the OK tap has an invalid ZIP. Builder listeners dismiss the dialog
                // automatically.
                builder.setPositiveButton("OK", null);
                builder.setNegativeButton("Cancel", null);
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // The buttons exist only once the dialog is shown, which is why they are
                        // wired in onShow.
                        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String zip = et.getText().toString();
                                // Uses the same five-digit or ZIP+4 rule as the prefill check.
                                if (Pattern.matches("([0-9]{5}|[0-9]{5}-[0-9]{4})", zip)) {
                                    captureData(ProviderClicks.HOME_HEALTH_CARE, 0, "location_submitted");
                                    // The shared intent is filled only on a valid submit, so a
                                    // rejected entry leaves it untouched.
                                    intent.setClass(mContext, ProviderList.class);
                                    intent.putExtra("ZIP", zip);
                                    intent.putExtra("CATEGORY", categoryId);
                                    intent.putExtra("CATEGORY_NAME", category.getName());
                                    intent.putExtra("LATITUDE", latitude);
                                    intent.putExtra("LONGITUDE", longitude);
                                    intent.putExtra("TYPE", ProviderManager.ProviderType.home_health_care);
                                    startActivity(intent);
                                    // The dialog is dismissed only after the next screen starts.
                                    dialog.dismiss();
                                } else {
                                    // The dialog stays open so the user can correct the entry.
                                    Toast.makeText(mContext, "Please enter a valid ZIP code.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        c.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A cancel leaves the user on the category list with no
                                // navigation.
                                captureData(ProviderClicks.HOME_HEALTH_CARE, 0, "location_cancelled");
                                dialog.cancel();
                            }
                        });
                    }
                });
                dialog.show();
                break;
            default:
                // Every category not handled above goes to the subcategory screen, which decides
                // whether to show a list at all.
                intent.setClass(mContext, FacilitySubcategories.class);
                intent.putExtra("CATEGORY", categoryId);
                intent.putExtra("CATEGORY_NAME", category.getName());
                intent.putExtra("LATITUDE", latitude);
                intent.putExtra("LONGITUDE", longitude);
                // The cast lets the subcategory list travel as a Parcelable array list extra.
                intent.putExtra("SUBCATEGORIES", (ArrayList<? extends Parcelable>) category.getCategories());
                startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, including a return from a category screen.
        AnalyticsService.showFacilityCategoriesListScreen(this);
    }

    /**
     * Maps category ids to drawables. The keys are appended in ascending order, which
     * SparseIntArray.append handles as a plain add to the end.
     */
    private SparseIntArray getIconArray() {
        return new SparseIntArray() {
            {
                append(1, R.drawable.ic_facility_er);
                append(2, R.drawable.ic_facility_urgent_care);
                append(3, R.drawable.ic_facility_retail_clinic);
                append(4, R.drawable.ic_facility_physicians);
                append(5, R.drawable.ic_facility_pharmacy);
                append(6, R.drawable.ic_facility_community_health);
                append(7, R.drawable.ic_facility_outpatient);
                append(12, R.drawable.ic_home_health);
                append(13, R.drawable.ic_facility_on_site);
                append(14, R.drawable.ic_facility_hospital);
            }
        };
    }

    final void finish(String message) {
        // The application context lets the toast remain visible after this activity finishes.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        finish();
    }
}
