/*
 * Routes the refresh menu item to SavedDiseases.refresh, which starts a document sync. Returning
 * true marks the click as handled.
 */
package com.lornetra.talriLia.view.my;

import android.view.MenuItem;

class DiseaseRefreshMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    final SavedDiseases activity;

    DiseaseRefreshMenuItemClickListener(SavedDiseases savedDiseases) {
        activity = savedDiseases;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        this.activity.refresh();
        return true;
    }
}
