/*
 * Shows the flattened list of bundle categories and bundles that ServiceBaseListActivity.onSuccess
 * built and passed under "service_bundle_categories". Tapping a category opens the bundles screen
 * with that category's bundles. Tapping a bundle records analytics and opens the providers screen.
 */
package com.lornetra.talriLia.view.my.mpe;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.pelbevio.mpelib.model.ServiceBundle;
import com.pelbevio.mpelib.model.ServiceBundleCategory;
import com.lornetra.talriLia.R;

import java.io.Serializable;
import java.util.ArrayList;

public class ServiceBundleCategoryListActivity extends ServiceBaseListActivity {

    //This activity can contain either a ServiceBundleCategory object, or a ServiceBundle object
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        mHeaderTextView.setVisibility(View.GONE);
        
        // Retrieve the intent bundle.
        ArrayList<Serializable> categoryChildren = new ArrayList<Serializable>();
        if (getIntent().getExtras() != null) {
            categoryChildren = (ArrayList<Serializable>) getIntent().getExtras().getSerializable("service_bundle_categories");
        }
        
        // An empty list leaves the list view without an adapter.
        if (categoryChildren.size() > 0) {
            final ServiceArrayAdapter bundlesAdapter = new ServiceArrayAdapter(this, R.layout.list_view_row_simple, categoryChildren);
            setListAdapter(bundlesAdapter);
        }
    }

    @Override
    protected void onListItemClick(ListView listView, final View v, final int position, final long id) {
        
        Serializable item = (Serializable) getListAdapter().getItem(position);
        // Each entry is one of the two types, as onSuccess builds the list.
        if (item instanceof ServiceBundleCategory) {
            // Retrieve selected ServiceBundleCategory object.
            mSelectedServiceBundleCategoryChild = (ServiceBundleCategory) getListAdapter().getItem(position);
            // Set before startActivityForClass so these bundles are forwarded under
            // "service_bundles".
            mServiceBundlesList = mSelectedServiceBundleCategoryChild.getServiceBundles();
            startActivityForClass(ServiceBundlesListActivity.class);
        }
        else if (item instanceof ServiceBundle) {
            mSelectedServiceBundle = (ServiceBundle) item;
            // Analytics runs only when a category code exists, because
            // captureServiceBundleClickstreamData calls equals on it. Navigation to providers
            // happens either way.
            if (mSelectedServiceBundle != null && mSelectedCategory != null && mSelectedCategory.getCode() != null) {
                String selectedSpecialtyCode = null;
                if (mSelectedSpecialty != null) {
                    selectedSpecialtyCode = mSelectedSpecialty.getCode();
                }
                captureServiceBundleClickstreamData(mSelectedCategory.getCode(), mSelectedCategory.getDescription(), mSelectedServiceBundle.getBundleId(), selectedSpecialtyCode);
            }
            startActivityForClass(ServiceProvidersListActivity.class);
        }
    }
}
