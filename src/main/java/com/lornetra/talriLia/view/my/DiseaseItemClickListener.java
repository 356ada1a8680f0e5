/*
 * Handles taps on the saved-conditions list. The footer row starts the add-condition flow. Any
 * other row opens DiseaseSaveDetail for that condition, passing its id, its name and, when it can
 * be built, its JSON.
 */
package com.lornetra.talriLia.view.my;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.ConditionDataItem;
import com.lornetra.talriLia.view.disease.DiseaseSaveDetail;

import org.json.JSONException;

class DiseaseItemClickListener implements AdapterView.OnItemClickListener {
    final SavedDiseases activity;

    DiseaseItemClickListener(SavedDiseases savedDiseases) {
        activity = savedDiseases;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer is recognised by its view id, not by position, because it sits after the
        // adapter's items.
        if (view.getId() == R.id.diseases_footer) {
            this.activity.addConditionClick();
        } else {
            Intent intent = new Intent(this.activity.getApplicationContext(), DiseaseSaveDetail.class);
            // Only a footer is added to this list in SavedDiseases, so row positions before it
            // line up with the adapter's items.
            ConditionDataItem item = (ConditionDataItem) this.activity.dAdapter.getItem(position);
            intent.putExtra("id", item.getId());
            // If building the JSON fails, the detail screen still opens, only without the
            // customJson extra.
            try {
                String s = item.getJsonObject().toString();
                if (s != null)
                    intent.putExtra("customJson", s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("name", item.getName());
            this.activity.startActivity(intent);
        }
    }
}
