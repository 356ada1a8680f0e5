/*
 * Starts the care-match search from the chosen preferences when the sort button is clicked. It
 * walks mCarematchPrefs in its current drag order, collects the selected group names into the
 * order parameter and the saved fields into query filters, saves the preferences, and opens
 * ProvidersWebView with the extended URL. If nothing is selected, it only shows a message.
 */
package com.lornetra.talriLia;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.lornetra.talriLia.carematch.AdvancedPreference;
import com.lornetra.talriLia.carematch.PreferenceField;

import java.util.ArrayList;

class SortClickListener implements View.OnClickListener
   {
      final CarematchPreferences activity;

         SortClickListener(final CarematchPreferences that)
         {
         activity = that;
         }

         public void onClick(final View v)
         {
         AdvancedPreference advPref;
         ArrayList<PreferenceField> fieldArr;
         final StringBuilder prefOrder = new StringBuilder();
         final StringBuilder filters = new StringBuilder();
         boolean atLeastOneSelected = false;
         PreferenceField field;

         // E.g. selected groups dist then lang, where lang has a saved field lang=en, give filters
         // "&lang=en" and order "dist,lang", so the URL gains "&lang=en&order=dist,lang".
         for(int i = 0; i < activity.mCarematchPrefs.size(); i++) {
            advPref = activity.mCarematchPrefs.get(i);
            if(advPref.getIsSelected()){
               atLeastOneSelected = true;
               if(prefOrder.length() > 0){
                  prefOrder.append(",");
               }
               prefOrder.append(advPref.getGroupName());

               fieldArr = advPref.getPreferenceField();
               for(int j=0; j < fieldArr.size(); j++){
                  field = fieldArr.get(j);
                  if(field.getIsSaved()){
                     filters.append(String.format("&%s=%s", field.getName(), field.getSavedValue()));
                  }
               }
            }
         }

         if(atLeastOneSelected){
            // Saved before leaving so the next visit restores these choices and this order.
            activity.savePreferences();
            // Appended to the activity's own builder, whose base came from the launching intent.
            activity.mCarematchSearchUrl = activity.mCarematchSearchUrl.append(String.format("%s&order=%s", filters, prefOrder));
            final Intent intent = new Intent(activity, ProvidersWebView.class);
            intent.putExtra("url", activity.mCarematchSearchUrl.toString());
            intent.putExtra("address", activity.address);
            intent.putExtra("location", activity.location);
            intent.putExtra("sessionId", activity.mSessionId);
            intent.putExtra("physicians", "true");
            intent.putExtra("subspecialtiesavail", activity.mSubSpecialtiesAvail);
            intent.putExtra("advanced_search", true);
            activity.startActivity(intent);
            // The preference screen closes once the search opens.
            activity.finish();
         }else{
            Toast.makeText(activity.mContext, activity.getString(R.string.no_carematch_pref_selected_text), Toast.LENGTH_SHORT).show();
         }
         }
      }
