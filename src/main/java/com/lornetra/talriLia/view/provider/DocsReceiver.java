/*
 * Waits for the document service's completion broadcast carrying ProviderList's DOCS_UUID, then
 * unregisters itself so it fires once, and restarts the activity.
 */
package com.lornetra.talriLia.view.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DocsReceiver extends BroadcastReceiver{

    final ProviderList activity;

    DocsReceiver(ProviderList activity){
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getSerializableExtra("serviceId").equals(ProviderList.DOCS_UUID)) {
                activity.unregisterReceiver(this);
                activity.reload();
        }
    }
}
