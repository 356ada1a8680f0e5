/*
 * Shows the subcategories of one facility category chosen on the category screen, using the id,
 * name, coordinates and subcategory list from the intent. With at most one subcategory it skips
 * the list and opens the provider list for the category itself, without animation, and closes.
 * Otherwise it builds one row per subcategory and opens the provider list for a tapped row.
 * Outpatient Services gets an extra first row for the whole category.
 */
package com.lornetra.talriLia.view.provider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Category;
import com.lornetra.talriLia.providers.models.Subcategory;
import com.lornetra.talriLia.view.provider.adapters.SubcategoryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Subcategory list for FindAProvider category
 */
public class FacilitySubcategories extends TalriliaBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.subcategory_list);

        final Intent intent = getIntent();
        // A missing extra gives 0.0, which is still forwarded to the provider list.
        final double latitude = intent.getDoubleExtra("LATITUDE", 0.00);
        final double longitude = intent.getDoubleExtra("LONGITUDE", 0.00);
        final long categoryId = intent.getLongExtra("CATEGORY", -1);
        final String categoryName = intent.getStringExtra("CATEGORY_NAME");
        // SUBCATEGORIES must be present, since its size is read right away.
        final List<Category> categories = intent.getParcelableArrayListExtra("SUBCATEGORIES");

        // Go straight to the provider list if there is at most one subcategory
        if (categories.size() <= 1) {
            final Intent providerList = new Intent(getBaseContext(), ProviderList.class);
            providerList.putExtra("CATEGORY", categoryId);
            providerList.putExtra("CATEGORY_NAME", categoryName);
            providerList.putExtra("LATITUDE", latitude);
            providerList.putExtra("LONGITUDE", longitude);
            providerList.putExtra("TYPE", ProviderManager.ProviderType.medical_facilities);
            // The no-animation flag, together with overridePendingTransition(0, 0) after finish,
            // makes the skip look like a direct jump.
            providerList.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(providerList);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // Screen analytics are sent only when the list is actually shown.
        AnalyticsService.showFacilitySubCategoriesListScreen(this, Long.toString(categoryId));

        List<Subcategory> subcategories = new ArrayList<Subcategory>();

        if (categoryId == 7L) // Outpatient Services
        {
            // This "View all" row uses the parent category id, so tapping it lists providers for
            // the whole category.
            subcategories.add(new Subcategory((int) categoryId, 0, "View all Outpatient Clinics"));
        }

        for (Category category : categories) {
            // Each subcategory row starts with 0 as its second constructor argument.
            subcategories.add(new Subcategory(category.getId(), 0, category.getName()));
        }

        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        View content = findViewById(R.id.content);
        TextView subcategory_title = (TextView) findViewById(R.id.subcategory_title);
        progress.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        subcategory_title.setText("Select Facility Sub-Category");

        final SubcategoryAdapter adapter = new SubcategoryAdapter(getBaseContext(), subcategories, ProviderManager.ProviderType.medical_facilities);
        final ListView list = (ListView) findViewById(R.id.subcategory_list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, final int pos, long id) {
                captureData(ProviderClicks.SUB_FACILITY, id, "");
                Intent providerList = new Intent(getBaseContext(), ProviderList.class);
                // The row id supplied by SubcategoryAdapter is sent as the category.
                providerList.putExtra("CATEGORY", id);
                // For example, "View all Outpatient Clinics" becomes "Outpatient Clinics". Other
                // names are unchanged unless they contain that prefix.
                providerList.putExtra("CATEGORY_NAME", adapter.getItem(pos).getName().replace("View all ", ""));
                providerList.putExtra("LATITUDE", latitude);
                providerList.putExtra("LONGITUDE", longitude);
                providerList.putExtra("TYPE", ProviderManager.ProviderType.medical_facilities);
                startActivity(providerList);
            }
        });
    }
}
