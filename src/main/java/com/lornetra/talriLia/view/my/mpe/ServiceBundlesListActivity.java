/*
 * Lists the bundles of one chosen bundle category, received under "service_bundles" and sorted by
 * name. Tapping a bundle stores it as the selection, records analytics when a category code is
 * known, and opens the providers screen with the chosen bundle in the intent.
 */
package com.lornetra.talriLia.view.my.mpe;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.pelbevio.mpelib.model.ServiceBundle;
import com.lornetra.talriLia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ServiceBundlesListActivity extends ServiceBaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keeps this screen's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        mHeaderTextView.setVisibility(View.GONE);
        
        // Retrieve the intent bundle.
        ArrayList<ServiceBundle> mBundles = new ArrayList<ServiceBundle>();
        if (getIntent().getExtras() != null) {
            mBundles = (ArrayList<ServiceBundle>) getIntent().getExtras().getSerializable("service_bundles");
        }
        
        // Sorting and the adapter are skipped for an empty list, which leaves the list view blank.
        if (mBundles.size() > 0) {

            // Alphabetize the list.
            Collections.sort(mBundles, new Comparator<ServiceBundle>() {
                @Override
                public int compare(final ServiceBundle serviceSubType1, final ServiceBundle serviceSubType2) {
                    int result = 0;
                    if (serviceSubType1 != null && serviceSubType2 != null && !serviceSubType1.equals(serviceSubType2)) {
                        final String name1 = serviceSubType1.getName();
                        final String name2 = serviceSubType2.getName();
                        if (name1 == null) {
                            result = name2 == null ? 0 : -1;
                        } else if (name2 == null) {
                            result = 1;
                        } else {
                            result = name1.compareTo(name2);
                        }
                    }
                    return result;
                }

            });
            final ServiceArrayAdapter bundlesAdapter = new ServiceArrayAdapter(this, R.layout.list_view_row_simple, mBundles);
            setListAdapter(bundlesAdapter);
        }
    }

    @Override
    protected void onListItemClick(ListView listView, final View v, final int position, final long id) {

        // The position indexes the sorted list, since the adapter was built from it after sorting.
        mSelectedServiceBundle = (ServiceBundle) getListAdapter().getItem(position);
        // This uses the same guard as the category screen. Analytics needs a non-null category
        // code, but the providers screen opens regardless.
        if (mSelectedServiceBundle != null && mSelectedCategory != null && mSelectedCategory.getCode() != null) {
            String selectedSpecialtyCode = null;
            if (mSelectedSpecialty != null) {
                selectedSpecialtyCode = mSelectedSpecialty.getCode();
            }
            captureServiceBundleClickstreamData(mSelectedCategory.getCode(), mSelectedCategory.getDescription(), mSelectedServiceBundle.getBundleId(), selectedSpecialtyCode);
        }
        // The chosen bundle travels in the "service_bundle" extra along with the other selections.
        startActivityForClass(ServiceProvidersListActivity.class);
    }        

}
