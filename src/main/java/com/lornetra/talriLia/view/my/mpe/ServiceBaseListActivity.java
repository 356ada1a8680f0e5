/*
 * Backs a chain of list screens that narrow a member's service choice from category to specialty,
 * then to bundle categories, bundles and finally providers. onCreate reads the choices made so far
 * from the launching intent's extras, titles the screen by the most specific one present, and
 * routes list clicks to onListItemClick, which subclasses override. Results arrive through the
 * listener and response callbacks: categories are sorted and shown here, while specialties and
 * bundle data are sorted and handed to the next screen. startActivityForClass copies every
 * selection and list field into the next intent, so each screen carries forward the path chosen
 * before it.
 */
package com.lornetra.talriLia.view.my.mpe;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.member.FamilyMember2;
import com.pelbevio.mpelib.categories.CategoryListener;
import com.pelbevio.mpelib.categories.ServiceCategory;
import com.pelbevio.mpelib.callback.ResponseCallback;
import com.pelbevio.mpelib.servicebundles.ServiceBundlesController;
import com.pelbevio.mpelib.model.SearchResultListData;
import com.pelbevio.mpelib.model.ServiceBundle;
import com.pelbevio.mpelib.model.ServiceBundleCategory;
import com.pelbevio.mpelib.model.ServiceBundlesData;
import com.pelbevio.mpelib.specialties.SpecialtiesListener;
import com.pelbevio.mpelib.specialties.SpecialtyInfo;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ServiceBaseListActivity extends TalriliaBaseActivity implements AdapterView.OnItemClickListener, SpecialtiesListener, CategoryListener, ResponseCallback {

    private static final String TAG = ServiceBaseListActivity.class.getSimpleName();

    // Notified when service search results have been loaded.
    protected interface AetnaAPICallback {
        /**
         * Called by onSuccess once search results have been stored in mSearchResultsListData, so
         * the implementer can read them from there.
         */
        void serviceResultsLoaded();
    };

    /**
     * onSuccess calls this without a null check when a search-result response arrives, so a
     * subclass that triggers searches has to assign it before the response comes back.
     */
    protected AetnaAPICallback mCallback;

    protected TextView mHeaderTextView;
    protected ListView mListView;
    protected TextView mFooterTextView;
    protected LinearLayout mLoadingGroup;

    /**
     * Read from the "location" extra and passed forward unchanged by startActivityForClass.
     */
    protected String mSelectedZipCode;
    protected FamilyMember2 mSelectedFamilyMember;
    /**
     * Filled by onSpecialtiesRecieved and forwarded under "service_subtypes".
     */
    protected ArrayList<SpecialtyInfo> mSubTypesList;

    // These fields can be passed in an intent bundle.
    protected ServiceCategory mSelectedCategory;
    protected SpecialtyInfo mSelectedSpecialty;
    /**
     * Holds both ServiceBundleCategory and ServiceBundle entries, so Serializable is the shared
     * element type that lets one sorted list go into an intent extra.
     */
    protected ArrayList<Serializable> mServiceBundleCategoryChildrenList;
    protected ServiceBundleCategory mSelectedServiceBundleCategoryChild;
    protected ServiceBundle mSelectedServiceBundle;

    protected ArrayList<ServiceBundle> mServiceBundlesList;
    protected SearchResultListData mSearchResultsListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_simple);

        mHeaderTextView = (TextView) findViewById(R.id.textview_header);
        mListView = (ListView) findViewById(android.R.id.list);
        mFooterTextView = (TextView) findViewById(R.id.textview_footer);
        mLoadingGroup = (LinearLayout) findViewById(R.id.member_progress_group);

        // Retrieve the intent bundle.
        Bundle extras = getIntent().getExtras();
        // Without extras every selection field stays null and none of the title branches below
        // applies.
        if (extras != null) {
            mSelectedFamilyMember = (FamilyMember2) extras.getSerializable("familyMember");
            mSelectedZipCode = extras.getString("location");
            mSelectedCategory = (ServiceCategory) extras.getSerializable("service_type");
            mSelectedSpecialty = (SpecialtyInfo) extras.getSerializable("service_subtype");
            mSelectedServiceBundleCategoryChild = (ServiceBundleCategory) extras
                    .getSerializable("service_bundle_category");
            mSelectedServiceBundle = (ServiceBundle) extras.getSerializable("service_bundle");
        }

        // Set activity title based on selected service category/subtype/bundle_cateogry.
        if (mSelectedServiceBundleCategoryChild != null) {
            setTitle(mSelectedServiceBundleCategoryChild.getName());
        } else if (mSelectedSpecialty != null) {
            setTitle(mSelectedSpecialty.getName());
        } else if (mSelectedCategory != null) {
            setTitle(mSelectedCategory.getDescription());
        }

        // The footer is hidden by default.
        mFooterTextView.setVisibility(View.GONE);

        mListView.setOnItemClickListener(this);
    }

    protected ListAdapter getListAdapter() {
        return mListView.getAdapter();
    }

    protected void setListAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Callback Methods
    // /////////////////////////////////////////////////////////////////////////
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The cast holds because this listener is registered only on mListView.
        onListItemClick((ListView) parent, view, position, id);
    }

    /**
     * Does nothing by default. Subclasses override it to act on the tapped row.
     */
    protected void onListItemClick(final ListView parent, final View view, final int position, final long id) {
    };

    @Override
    public void onCategoryDataRecieved(final ArrayList<ServiceCategory> serviceTypes) {
        Log.d(TAG, "onTypeDataRecieved() " + serviceTypes.size());
        mLoadingGroup.setVisibility(View.GONE);

        // Orders categories by toString. A pair where either element is null, the two are equal,
        // or the first toString is null compares as 0.
        Collections.sort(serviceTypes, new Comparator<ServiceCategory>() {
            @Override
            public int compare(final ServiceCategory serviceType1, final ServiceCategory serviceType2) {
                int result = 0;
                if (serviceType1 != null && serviceType2 != null && !serviceType1.equals(serviceType2)
                        && serviceType1.toString() != null) {
                    result = serviceType1.toString().compareTo(serviceType2.toString());
                }
                return result;
            }
        });
        final ServiceArrayAdapter typesAdapter = new ServiceArrayAdapter(this, R.layout.list_view_row_simple,
                serviceTypes);
        mListView.setAdapter(typesAdapter);
    }

    @Override
    public void onSpecialtiesRecieved(final ArrayList<SpecialtyInfo> subtypes) {
        Log.d(TAG, "onSpecialtiesRecieved() " + subtypes.size());
        mLoadingGroup.setVisibility(View.GONE);
        mSubTypesList = subtypes;

        // A non-empty list is sorted and opens the sub-category screen. An empty list with a
        // specialty already chosen skips that screen and asks for bundles directly, and the reply
        // arrives in onSuccess or onFailure. With neither, only the spinner is hidden.
        if (mSubTypesList != null && mSubTypesList.size() > 0) {

            // Alphabetize the list.
            Collections.sort(mSubTypesList, new Comparator<SpecialtyInfo>() {
                @Override
                public int compare(final SpecialtyInfo serviceSubType1, final SpecialtyInfo serviceSubType2) {
                    int result = 0;
                    if (serviceSubType1 != null && serviceSubType2 != null && !serviceSubType1.equals(serviceSubType2)
                            && serviceSubType1.getName() != null) {
                        result = serviceSubType1.getName().compareTo(serviceSubType2.getName());
                    }
                    return result;
                }

            });
            // startActivityForClass puts mSubTypesList into the intent, so the sort must finish
            // first for the next screen to get the alphabetized order.
            startActivityForClass(SubCategoryListActivity.class);

        } else if (mSelectedSpecialty != null) {
            // Retrieve SERVICE BUNDLES for the selected subtype
            final ServiceBundlesController controller = new ServiceBundlesController();
            // This needs mSelectedFamilyMember to be non-null, or it throws before any request is
            // sent. The filter is the chosen category's code, as SubCategoryListActivity sends it.
            controller.requestBundles(this, this, mSelectedFamilyMember.getMemberId(),
                    mSelectedCategory != null ? mSelectedCategory.getCode() : null,
                    mSelectedSpecialty);
        }
    }

    @Override
    public void onSuccess(final Object responseObject) {
        // The response is either service bundle data or a list of search results.
        if (responseObject instanceof ServiceBundlesData) {

            // Flattens the response into one list. A named category is kept as a single entry,
            // while an unnamed category contributes its bundles directly and drops any without a
            // name. For example, a category "Imaging" with three bundles plus an unnamed category
            // holding bundles A and B gives three entries: Imaging, A and B.
            ArrayList<ServiceBundleCategory> aCategoryChildren = ((ServiceBundlesData) responseObject)
                    .getServiceBundleCategories();
            mServiceBundleCategoryChildrenList = new ArrayList<Serializable>();
            for (ServiceBundleCategory category : aCategoryChildren) {
                if (category.getName() != null && category.getName().length() > 0) {
                    mServiceBundleCategoryChildrenList.add(category);
                } else {
                    for (ServiceBundle bundle : category.getServiceBundles()) {
                        if (bundle != null && bundle.getName() != null) {
                            mServiceBundleCategoryChildrenList.add(bundle);
                        }
                    }
                }
            }

            // Categories and bundles are sorted together by toString, so their mixed order depends
            // on each type's toString.
            Collections.sort(mServiceBundleCategoryChildrenList, new Comparator<Serializable>() {
                @Override
                public int compare(final Serializable obj1, final Serializable obj2) {
                    return obj1.toString().compareTo(obj2.toString());
                }
            });

            // The list goes out under "service_bundle_categories", the key
            // ServiceBundleCategoryListActivity reads.
            startActivityForClass(ServiceBundleCategoryListActivity.class);
            
        } else if (responseObject instanceof SearchResultListData) {
            mSearchResultsListData = (SearchResultListData) responseObject;
            mCallback.serviceResultsLoaded();
        } else {
            Log.w(TAG, "onSuccess(" + responseObject + ") type not found");
        }
        // Runs after every branch, so the spinner is hidden whichever response type arrived.
        mLoadingGroup.setVisibility(View.GONE);
    }

    @Override
    public void onFailure(final Object responseObject) {
        // The response object is ignored and a fixed message is shown.
        final Toast toast = Toast.makeText(this, "Unable to retrieve data for this request.", Toast.LENGTH_LONG);
        toast.show();
        mLoadingGroup.setVisibility(View.GONE);
    }

    @Override
    public void onFailureWithSpecificMessage(final String errorMessage) {
        final Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        toast.show();
        mLoadingGroup.setVisibility(View.GONE);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Utility Methods
    // /////////////////////////////////////////////////////////////////////////
    protected void startActivityForClass(final Class activity) {
        // Every field is put, including nulls, so the next screen's onCreate sees the same
        // selections under the same keys this class reads.
        final Intent intent = new Intent(this, activity);
        intent.putExtra("familyMember", mSelectedFamilyMember);
        intent.putExtra("location", mSelectedZipCode);
        intent.putExtra("service_type", mSelectedCategory);
        intent.putExtra("service_subtype", mSelectedSpecialty);
        intent.putExtra("service_bundle_category", mSelectedServiceBundleCategoryChild);
        intent.putExtra("service_bundle", mSelectedServiceBundle);
        intent.putExtra("service_subtypes", mSubTypesList);
        intent.putExtra("service_bundle_categories", mServiceBundleCategoryChildrenList);
        intent.putExtra("service_bundles", mServiceBundlesList);
        startActivity(intent);
    }
    
    /**
     * Maps the category code to an analytics section and a query-style value. Callers check that
     * selectedCategoryCode is non-null, since equals is called on it. For example, code "PHYS",
     * specialty "X", name "Y" and bundle "7" give section physician_office and
     * "specialty_selected=X&bundle_category=Y&bundle_id=7". Any other code, or "PHYS" without a
     * specialty code, leaves both values null, and they are still passed to captureData.
     */
    void captureServiceBundleClickstreamData(String selectedCategoryCode, String selectedCategoryName, String bundleId, String selectedSpecialtyCode) {
        String eVar3 = null;
        String section = null;
        if (selectedCategoryCode.equals("DTP")) {
            section = "diagnostic_tests";
            eVar3 = "bundle_category=" + selectedCategoryName + "&bundle_id=" + bundleId;
        } else if (selectedCategoryCode.equals("SURG")) {
            section = "surgical_maternity";
            eVar3 = "bundle_category=" + selectedCategoryName + "&bundle_id=" + bundleId;
        } else if (selectedCategoryCode.equals("PHYS") && selectedSpecialtyCode != null) {
            section = "physician_office";
            eVar3 = "specialty_selected=" + selectedSpecialtyCode + "&bundle_category=" + selectedCategoryName + "&bundle_id=" + bundleId;
        }
        
        captureData("mpe_services", 0L, section, eVar3);
    }    

}
