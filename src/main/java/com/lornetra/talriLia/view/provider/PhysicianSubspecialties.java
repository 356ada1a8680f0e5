/*
 * Finds the user's position, then either shows the physician subspecialties under a category or
 * skips straight to the provider list. onCreate reads the category, the location or address and an
 * optional specialty deep link from the launching intent. It hands the location or address to a
 * ProviderManager, which calls the shared geocoder listener with coordinates. That listener logs
 * the location for analytics and then branches three ways: a deep link opens ProviderList at once,
 * more than one subcategory fills a list, and zero or one subcategory forwards the parent category
 * to ProviderList and closes this screen.
 */
package com.lornetra.talriLia.view.provider;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.util.LocationUtil;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Subcategory;
import com.lornetra.talriLia.view.provider.adapters.SubcategoryAdapter;

import java.util.List;

public class PhysicianSubspecialties extends TalriliaBaseActivity {
    /**
     * The progress bar and content view only swap visibility when a subcategory list is shown;
     * every other path leaves this screen first.
     */
    ProgressBar mProgress;
    View mContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subcategory_list);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mContent = findViewById(R.id.content);
        // Missing long extras read as -1. The category check below relies on that, and the deep
        // link counts only when it is above 0.
        Intent intent = getIntent();
        final String address = intent.getStringExtra(ProviderExtras.ADDRESS);
        Location location = intent.getParcelableExtra(ProviderExtras.LOCATION);
        final long category = intent.getLongExtra(ProviderExtras.CATEGORY, -1);
        final long specialtyDeepLink = intent.getLongExtra(ProviderExtras.PROVIDER_SPECIALTY_DEEP_LINK, -1);

        // Each creation builds its own network queue and manager, so nothing is shared with other
        // screens.
        ProviderManager.NetworkResourceCollector collector = new NetworkManager(this);
        String host = "https://www.health-guide.example";
        final ProviderManager manager = new ProviderManager(collector, host);

        // Both the coordinate path and the address path end in this listener, so the branching
        // below happens only after a location is known.
        ProviderManager.GeocoderListener geocoderListener = new ProviderManager.GeocoderListener() {
            @Override
            public void onException(Exception e) {
                // If the location can't be resolved, the screen backs out instead of waiting
                // forever with the spinner.
                e.printStackTrace();
                PhysicianSubspecialties.this.onBackPressed();
            }

            @Override
            public void onLocationReceived(final double latitude, final double longitude) {
                // Analytics gets coordinates rounded to one decimal, for example 37.46 becomes
                // 374.6, rounds to 375, then 37.5, and -122.44 becomes -122.4. The postal code
                // lookup below still uses the full-precision values.
                float roundLatitude = Math.round(latitude * 10) / (float) 10.0;
                float roundLongitude = Math.round(longitude * 10) / (float) 10.0;
                String postalCode = LocationUtil.getGeneralPostalCode(getApplicationContext(), latitude, longitude);
                AnalyticsService.trackLocationSetByUser( getApplicationContext(), address, postalCode, roundLatitude, roundLongitude);
                // A deep link skips the subcategory request and uses the linked specialty as the
                // category.
                if (specialtyDeepLink > 0) {
                    Intent deepLinkIntent = new Intent(getBaseContext(), ProviderList.class);
                    deepLinkIntent.putExtra(ProviderExtras.CATEGORY, specialtyDeepLink);
                    deepLinkIntent.putExtra(ProviderExtras.LATITUDE, latitude);
                    deepLinkIntent.putExtra(ProviderExtras.LONGITUDE, longitude);
                    deepLinkIntent.putExtra(ProviderExtras.TYPE, ProviderManager.ProviderType.physicians);
                    // Disable the animations that activities normally do.
                    deepLinkIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    startActivity(deepLinkIntent);
                    finish();
                    // Calling this right after finish() also removes the closing transition, so
                    // the hand-off looks like a single screen.
                    overridePendingTransition(0,0);
                } else {
                    // The category is narrowed to int for this call; ids beyond int range would
                    // wrap.
                    manager.getSubcategories((int) category,
                            1,
                            new ProviderManager.SubcategoryListener() {
                                @Override
                                public void onException(Exception e) {
                                    e.printStackTrace();
                                    PhysicianSubspecialties.this.onBackPressed();
                                }

                                @Override
                                public void onCategoriesReceived(final List<Subcategory> subcategories) {
                                    // The list is only worth showing for two or more choices. With
                                    // zero or one, the else branch forwards the parent category.
                                    if (subcategories.size() > 1) {
                                        mProgress.setVisibility(View.GONE);
                                        mContent.setVisibility(View.VISIBLE);
                                        SubcategoryAdapter adapter = new SubcategoryAdapter(getBaseContext(), subcategories, ProviderManager.ProviderType.physicians);
                                        ListView sublistView = (ListView) findViewById(R.id.subcategory_list);
                                        sublistView.setAdapter(adapter);
                                        sublistView.setOnItemClickListener(
                                                new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                        // The click is logged before navigating, with the
                                                        // row id and an empty extra value. This screen stays
                                                        // open, so the user can come back and pick another
                                                        // subcategory.
                                                        captureData(ProviderClicks.SUB_SPECIALTY,id, "");
                                                        Intent listIntent = new Intent(getBaseContext(), ProviderList.class);
                                                        // The row id the adapter reports is sent on as the
                                                        // category to list.
                                                        listIntent.putExtra(ProviderExtras.CATEGORY, id);
                                                        listIntent.putExtra(ProviderExtras.LATITUDE, latitude);
                                                        listIntent.putExtra(ProviderExtras.LONGITUDE, longitude);
                                                        listIntent.putExtra(ProviderExtras.TYPE, ProviderManager.ProviderType.physicians);
                                                        startActivity(listIntent);
                                                    }
                                                }
                                        );
                                    } else {
                                        // The parent category is forwarded with the same
                                        // coordinates, and this screen is replaced the same way as
                                        // in the deep link branch.
                                        Intent listIntent = new Intent(getBaseContext(), ProviderList.class);
                                        listIntent.putExtra(ProviderExtras.CATEGORY, category);
                                        listIntent.putExtra(ProviderExtras.LATITUDE, latitude);
                                        listIntent.putExtra(ProviderExtras.LONGITUDE, longitude);
                                        listIntent.putExtra(ProviderExtras.TYPE, ProviderManager.ProviderType.physicians);
                                        // Disable the animations that activities normally do.
                                        listIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                        startActivity(listIntent);
                                        finish();
                                        overridePendingTransition(0,0);
                                    }
                                }
                            }
                    );
                }
            }
        };
        // Checks run in order: category first, then location. An empty address counts as missing
        // when there is no Location extra.
        if (category == -1) {
            finish("No category was provided. This message should never show up.");
        } else if (location == null && (address == null || address.isEmpty())) {
            finish("No location was provided. This message should never show up.");
        } else {
            // A parcelled Location is preferred and skips geocoding the address text.
            if (location != null) {
                manager.setLocation(location.getLatitude(), location.getLongitude(), geocoderListener);
            }
            // This point is reached only when the address is non-null and non-empty, so the length
            // test holds whenever location is null.
            if (location == null && (address.length() > 0)) {
                manager.setLocation(address, geocoderListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, with the category as text, or "-1" when the extra is missing.
        AnalyticsService.showPhysicianSpecialtiesCategoryScreen(this, Long.toString(getIntent().getLongExtra(ProviderExtras.CATEGORY, -1)));
    }

    /**
     * Shows the message as a long toast, then closes the activity.
     */
    private void finish(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        finish();
    }



}
