/*
 * Menu item listener that starts the activity's search through onSearchRequested and returns true
 * to mark the click handled.
 */
package com.lornetra.talriLia.view.my;

import android.view.MenuItem;

class MyInsurance$4 implements MenuItem.OnMenuItemClickListener {
    final MyInsurance insurance;

    MyInsurance$4(MyInsurance insurance) {
        this.insurance = insurance;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        insurance.onSearchRequested();
        return true;
    }
}
