/*
 * Shows the sub-specialties passed in through the launching intent as a list, and turns a tap on
 * one into a request for service bundles. onCreate hides the inherited header and fills the list
 * from the "service_subtypes" extra. onListItemClick records the choice, captures analytics, shows
 * the loading group and calls ServiceBundlesController with the selected family member, category
 * code and specialty, all held in fields that this activity and its base class share.
 */
package com.lornetra.talriLia.view.my.mpe;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelbevio.mpelib.servicebundles.ServiceBundlesController;
import com.pelbevio.mpelib.specialties.SpecialtyInfo;
import com.lornetra.talriLia.R;

import java.util.ArrayList;

/**
 * sub category list activity
 */
public class SubCategoryListActivity extends ServiceBaseListActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		
        mHeaderTextView.setVisibility(View.GONE);

		@SuppressWarnings("unchecked")
		ArrayList<SpecialtyInfo> subSpecialityList = new ArrayList<SpecialtyInfo>();
		// The list starts empty and is replaced by the serialized extra only when the intent
		// carries extras.
		if ( this.getIntent().getExtras() != null) {
			subSpecialityList = (ArrayList<SpecialtyInfo>) this.getIntent().getExtras().getSerializable("service_subtypes");
		}

		// The adapter is set only when at least one sub-specialty arrived, so with an empty list
		// the screen shows no rows.
		if ( subSpecialityList.size() > 0 ) {
	        ListAdapter adapter = new ServiceArrayAdapter( this, R.layout.list_view_row_simple, subSpecialityList );
	        setListAdapter( adapter );
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick( final ListView listView, final View view, final int position, final long id) {
		String data = null;
       // The position indexes the adapter's rows directly, and the chosen item is kept in the
       // shared mSelectedSpecialty field.
       mSelectedSpecialty = (SpecialtyInfo)getListAdapter().getItem(position);
       // Analytics are captured only when a specialty and a category with a code are present; for
       // any code but "PHYS", captureData receives a null name and null data.
       if(mSelectedSpecialty!=null && mSelectedCategory!=null && mSelectedCategory.getCode()!=null){
    	   String subcatName = null;
    	   if(mSelectedCategory.getCode().equals("PHYS")){
    		   subcatName = "physician_office";
    		   data = "specialty_selected="+mSelectedSpecialty.getName()+"&bundle_category="+mSelectedCategory.getDescription();
    	   }
    	   captureData("mpe_services", 0, subcatName, data);
       }
		// The loading group is shown before the request starts, and this activity is passed as
		// both of the first two arguments to requestBundles.
		mLoadingGroup.setVisibility(View.VISIBLE);
		new ServiceBundlesController().requestBundles(this, this, mSelectedFamilyMember.getMemberId(), mSelectedCategory.getCode(), mSelectedSpecialty);
	}

}
