/*
 * Menu item listener that calls refresh on the insurance activity and returns true to mark the
 * click handled.
 */
package com.lornetra.talriLia.view.my;

import android.view.MenuItem;

class MyInsurance$5 implements MenuItem.OnMenuItemClickListener {
    final MyInsurance insurance;

    MyInsurance$5(MyInsurance insurance) {
        this.insurance = insurance;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        insurance.refresh();
        return true;
    }
}
