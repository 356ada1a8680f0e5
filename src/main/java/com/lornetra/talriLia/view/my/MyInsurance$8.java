/*
 * Saves the edited insurance item against what the document database holds. When a stored record
 * exists and its JSON differs, the record is replaced and a sync is started tagged with
 * mServiceRequestId, which MyInsurance$9 matches when the service reports completion. Unchanged
 * data just shows the save message. When nothing is stored, the item is inserted under
 * primary-medical and synced the same way.
 */
package com.lornetra.talriLia.view.my;

import android.content.Intent;

import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.talrilia.auth.AuthCore;

import java.util.List;

import org.json.JSONException;

class MyInsurance$8 implements MyTalriliaDataItem.MyTalriliaDataItemListener {
    final MyInsurance insurance;
    final DocumentDatabase docDB;

    MyInsurance$8(MyInsurance insurance, DocumentDatabase documentDatabase) {
        this.insurance = insurance;
        this.docDB = documentDatabase;
    }

    @Override
    public void onNoKey1() {
    }

    @Override
    public void onDocumentsRead(List<MyTalriliaDataItem> items) {
        if (items.size() > 0) {
            InsuranceDataItem dataItemFromDb = (InsuranceDataItem) items.get(0);
            try {
                if (!MyTalriliaDocument.jsonEqual(insurance.mInsuranceDataItem.getJsonObject(), dataItemFromDb.getJsonObject())) {
                    // mNeedsValidation is set whenever the data differs, even if the replace below
                    // returns false.
                    insurance.mNeedsValidation = true;
                    String profileId = AuthCore.getInstance().getMemberId();
                    // The sync starts only when replaceDataItem returns true; a false result shows
                    // no message and starts no service.
                    if (this.docDB.replaceDataItem(MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE, dataItemFromDb, insurance.mInsuranceDataItem, profileId, null)) {
                        Intent intent = new Intent("android.intent.action.SYNC", null, insurance, MyTalriliaDocumentService.class);
                        intent.putExtra("command", 1);
                        intent.putExtra("serviceId", insurance.mServiceRequestId);
                        insurance.startService(intent);
                    }
                } else {
                    insurance.showSaveSuccessfulIfNecessary();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String profileId = AuthCore.getInstance().getMemberId();
            this.docDB.insertDataItem(insurance.mInsuranceDataItem, "primary-medical", profileId, null);
            Intent intent = new Intent("android.intent.action.SYNC", null, insurance, MyTalriliaDocumentService.class);
            intent.putExtra("serviceId", insurance.mServiceRequestId);
            intent.putExtra("command", 1);
            insurance.startService(intent);
            // Unless the carrier is isAetnaLikeCarrier, the activity finishes if it was started
            // for a result; otherwise it stays open and mShowSavePending is cleared.
            if (!insurance.isAetnaLikeCarrier()) {
                insurance.finishIfStartedForResult();
            } else {
                insurance.mShowSavePending = false;
            }
        }
    }
}
