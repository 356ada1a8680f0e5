/*
 * Callback for the database change that flags the saved insurance record as deleted. When the
 * change completes, it refreshes the form and starts MyTalriliaDocumentService with a sync action
 * and command 1. problem() is empty, so a failed change triggers neither step.
 */
package com.lornetra.talriLia.view.my;

import android.content.Intent;

import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;

class MyInsurance$7$1 implements DocumentDatabase.DatabaseChangeListener {
    final MyInsurance$7 itemListener;

    MyInsurance$7$1(MyInsurance$7 itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onChangeCompleted() {
        itemListener.insurance.populateFromDataItem();
        Intent intent = new Intent("android.intent.action.SYNC", null, itemListener.insurance, MyTalriliaDocumentService.class);
        intent.putExtra("command", 1);
        itemListener.insurance.startService(intent);
    }

    @Override
    public void problem() {
    }
}
