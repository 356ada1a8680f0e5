/*
 * Routes the search menu item to the activity's onSearchRequested, which opens search. Returning
 * true tells the menu the click was consumed.
 */
package com.lornetra.talriLia.view.my;

import android.view.MenuItem;

class DiseaseSearchMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    final SavedDiseases activity;

    DiseaseSearchMenuItemClickListener(SavedDiseases savedDiseases) {
        activity = savedDiseases;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        this.activity.onSearchRequested();
        return true;
    }
}
