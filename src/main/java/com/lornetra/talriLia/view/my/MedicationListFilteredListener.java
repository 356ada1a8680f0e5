/*
 * Once a search filter finishes, installs the filtered adapter on the medications list and
 * reattaches the add footer.
 */
package com.lornetra.talriLia.view.my;

import android.widget.ListAdapter;

import com.lornetra.talriLia.adapter.OnListFilteredListener;

class MedicationListFilteredListener implements OnListFilteredListener {
    final SavedMedications activity;

    MedicationListFilteredListener(SavedMedications savedMedications) {
        activity = savedMedications;
    }

    public void onListFiltered(ListAdapter listadapter) {
        this.activity.dList.setAdapter(listadapter);
        // The footer is removed first and then added, so the swapped adapter shows it once rather
        // than twice.
        this.activity.dList.removeFooterView(this.activity.mFooterHolder);
        this.activity.dList.addFooterView(this.activity.mFooterHolder);
    }
}
