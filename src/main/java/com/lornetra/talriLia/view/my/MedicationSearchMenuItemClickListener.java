/*
 * Sends the search menu item to onSearchRequested on the medications screen. Returning true
 * reports the click as consumed.
 */
package com.lornetra.talriLia.view.my;

import android.view.MenuItem;

class MedicationSearchMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    final SavedMedications activity;

    MedicationSearchMenuItemClickListener(SavedMedications savedMedications) {
        activity = savedMedications;
    }

    public boolean onMenuItemClick(MenuItem item) {
        this.activity.onSearchRequested();
        return true;
    }
}
