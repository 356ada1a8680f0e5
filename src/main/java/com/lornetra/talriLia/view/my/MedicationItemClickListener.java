/*
 * Handles taps on the saved-medications list. The footer starts adding a medication. Any other row
 * opens MedicationSaveDetail for the tapped item, sending its id, its name, the screen it came
 * from and, when available, its JSON.
 */
package com.lornetra.talriLia.view.my;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.my.MedicationDataItem;
import com.lornetra.talriLia.view.med.MedicationSaveDetail;

import org.json.JSONException;

class MedicationItemClickListener implements AdapterView.OnItemClickListener {
    final SavedMedications activity;

    MedicationItemClickListener(SavedMedications savedMedications) {
        activity = savedMedications;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer is matched by view id because it is not one of the adapter's items.
        if (view.getId() == R.id.medications_footer) {
            this.activity.addMedicationClick();
        } else {
            Intent intent = new Intent(this.activity.getApplicationContext(),MedicationSaveDetail.class);
            // Only a footer is added to this list in SavedMedications, so positions before it
            // index the adapter's items directly.
            MedicationDataItem item = (MedicationDataItem) this.activity.dAdapter.getItem(position);
            intent.putExtra("id", item.getId());
            // A JSONException only drops the customJson extra; the detail screen still opens.
            try {
                String s = item.getJsonObject().toString();
                if (s != null)
                    intent.putExtra("customJson", s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // activitySource tells MedicationSaveDetail which screen opened it. The id goes out
            // twice, as id and as medicationId, and the name goes under medicationName rather than
            // name.
            intent.putExtra("activitySource","SavedMedications");
            intent.putExtra("medicationName", item.getName());
            intent.putExtra("medicationId", item.getId());
            this.activity.startActivity(intent);
        } 
    }
}
