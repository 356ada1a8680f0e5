/*
 * Handles Save in the multi-choice dialog, turning the checked indices in selectedIds into stored
 * choices. With a single multi-value field, the chosen keys are joined with commas and stored on
 * field 0 of the matching group. Otherwise the chosen options go to setSelectedValues. selectedIds
 * and options must be the same lists the dialog was built from, since indices are looked up in
 * options.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;

import com.lornetra.talriLia.carematch.AdvancedPreference;
import com.lornetra.talriLia.model.KeyValuePair;

import java.util.ArrayList;

class SaveSelectionListener implements DialogInterface.OnClickListener
   {
      final CarematchPreferences activity;
      final boolean isMultiValueSingleField;
      final ArrayList selectedIds;
      final ArrayList options;
      final AdvancedPreference preference;

         SaveSelectionListener(final CarematchPreferences that, final boolean multiValueSingleField, final ArrayList sel, final ArrayList opt, final AdvancedPreference pref)
         {
         activity = that;
         isMultiValueSingleField = multiValueSingleField;
         selectedIds = sel;
         options = opt;
         preference = pref;
         }

         public void onClick(final DialogInterface dialog, final int whichButton)
         {
         int i;
         int key;
         StringBuilder sb = new StringBuilder();
         String[] selectedOptionsArr;
         final ArrayList selectedValues = new ArrayList();
         AdvancedPreference advPref;

         // E.g. option keys a, b, c with values A, B, C and selectedIds [2, 0] store "c,a" and
         // display ["C", "A"], in the order the boxes were checked.
         if(isMultiValueSingleField){
            selectedOptionsArr = new String[selectedIds.size()];

            for(i=0; i < selectedIds.size(); i++){
               key = ((Integer)selectedIds.get(i)).intValue();
               sb.append(((KeyValuePair)options.get(key)).getKey());
               selectedOptionsArr[i] = ((KeyValuePair)options.get(((Integer)selectedIds.get(i)).intValue())).getValue();
               if(i != selectedIds.size() - 1){
                  sb.append(",");
               }
            }
            for(i=0; i < activity.mCarematchPrefs.size(); i++){
               advPref = activity.mCarematchPrefs.get(i);
               if(advPref.getGroupName().equals(preference.getGroupName())){
                  advPref.getPreferenceField().get(0).setSavedValue(sb.toString());
                  advPref.getPreferenceField().get(0).setSaved(true);
                  // The row is marked selected even when nothing is checked; it then stores "" and
                  // an empty display.
                  advPref.setIsSelected(true);
                  advPref.setSavedValuesDisplay(selectedOptionsArr);
                  
                  break;
               }
            }
            activity.mAdapter.notifyDataSetChanged();
         }else{
            // Indices are mapped to their KeyValuePair options, which setSelectedValues matches
            // against field names.
            for(i=0; i < selectedIds.size(); i++){
               key = ((Integer)selectedIds.get(i)).intValue();
               selectedValues.add(options.get(key));
            }
            activity.setSelectedValues(preference, selectedValues);
         }
   
         dialog.dismiss();
         }
      }
