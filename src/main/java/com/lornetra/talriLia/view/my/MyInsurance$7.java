/*
 * Listener that deletes the saved insurance record once it has been read. Only the first item read
 * is flagged as deleted, under the profile id given at construction. MyInsurance$7$1 handles the
 * completion by refreshing the form and starting a sync. An empty read does nothing, and onNoKey1
 * is ignored.
 */
package com.lornetra.talriLia.view.my;

import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;

import java.util.List;

class MyInsurance$7 implements MyTalriliaDataItem.MyTalriliaDataItemListener {
    final MyInsurance insurance;
    final DocumentDatabase docDB;
    final String profileId;

    MyInsurance$7(MyInsurance insurance, DocumentDatabase documentDatabase, String str) {
        this.insurance = insurance;
        this.docDB = documentDatabase;
        this.profileId = str;
    }

    @Override
    public void onNoKey1() {
    }

    @Override
    public void onDocumentsRead(List<MyTalriliaDataItem> items) {
        if (items.size() > 0) {
            // The first item is cast to InsuranceDataItem, so the read must return insurance items
            // only.
            this.docDB.flagDataItemAsDeleted(MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE, (InsuranceDataItem) items.get(0), this.profileId, new MyInsurance$7$1(this));
        }
    }
}
