/*
 * Sends the refresh menu item to SavedMedications.refresh, which starts a document sync. Returning
 * true reports the click as handled.
 */
package com.lornetra.talriLia.view.my;

import android.view.MenuItem;

class MedicationRefreshMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    final SavedMedications activity;

    MedicationRefreshMenuItemClickListener(SavedMedications savedMedications) {
        activity = savedMedications;
    }

    public boolean onMenuItemClick(MenuItem item) {
        this.activity.refresh();
        return true;
    }
}
