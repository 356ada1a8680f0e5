/*
 * Lists service categories as the first step of a cost estimate and routes the chosen one to the
 * next lookup. onCreate sets the header and starts a CategoryLoader with this activity as its
 * callback. A row tap stores the category, logs an analytics event for two category codes, shows
 * the loading group, then either loads specialties for PHYS or requests service bundles for the
 * selected family member.
 */
package com.lornetra.talriLia.view.my.mpe;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.pelbevio.mpelib.servicebundles.ServiceBundlesController;
import com.pelbevio.mpelib.categories.CategoryLoader;
import com.pelbevio.mpelib.categories.ServiceCategory;
import com.pelbevio.mpelib.specialties.SpecialtiesLoader;
import com.lornetra.talriLia.R;

public class CategoryListActivity extends ServiceBaseListActivity
{
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(8192, 8192);
    this.mHeaderTextView.setText(R.string.select_a_service_type_colon);
    loadServiceTypes();
  }
  
  private void loadServiceTypes()
  {
    this.mLoadingGroup.setVisibility(0);
    new CategoryLoader(this).load(this);
  }
  
  protected void onListItemClick(ListView listView, View view, int position, long id)
  {
    this.mSelectedCategory = ((ServiceCategory)getListAdapter().getItem(position));
    // Only DTP and SURG produce an analytics event; any other code leaves label null and skips
    // captureData. For example, DTP with description X sends label diagnostic_tests and data
    // bundle_category=X.
    if ((this.mSelectedCategory != null) && (this.mSelectedCategory.getCode() != null))
    {
      String data = null;
      String label = null;
      if (this.mSelectedCategory.getCode().equals("DTP"))
      {
        data = "bundle_category=" + this.mSelectedCategory.getDescription();
        label = "diagnostic_tests";
      }
      else if (this.mSelectedCategory.getCode().equals("SURG"))
      {
        data = "bundle_category=" + this.mSelectedCategory.getDescription();
        label = "surgical_maternity";
      }
      if (label != null) {
        captureData("mpe_services", 0L, label, data);
      }
    }
    this.mLoadingGroup.setVisibility(0);
    String categoryCode = this.mSelectedCategory.getCode();
    String href = this.mSelectedCategory.getHref();
    SpecialtiesLoader specialtiesLoader = new SpecialtiesLoader(this);
    ServiceBundlesController bundlesController = new ServiceBundlesController();
    // PHYS loads specialties from the category's href; every other code requests bundles by member
    // id and category code. Calling equals on the constant means a null code falls to the bundles
    // path instead of throwing.
    if ("PHYS".equals(categoryCode))
    {
      Log.i("runDLE", "PHYS selected, get provideSpecialties");
      specialtiesLoader.load(this, href);
    }
    else
    {
      bundlesController.requestBundles(this, this, this.mSelectedFamilyMember.getMemberId(), categoryCode, null);
    }
  }
}
