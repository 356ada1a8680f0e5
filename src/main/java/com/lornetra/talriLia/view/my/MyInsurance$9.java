/*
 * Broadcast receiver that follows the document service for the insurance screen. A new-document
 * broadcast for the insurance type hides the progress bar and rereads the saved item. A completion
 * broadcast hides the progress bar and shows the save message when its serviceId matches the
 * request id set by MyInsurance$8. Other actions are ignored.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lornetra.talriLia.my.MyTalriliaDocument;

import java.util.UUID;

class MyInsurance$9 extends BroadcastReceiver {
    final MyInsurance insurance;

    MyInsurance$9(MyInsurance insurance) {
        this.insurance = insurance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("DocumentServiceNewDocAction")) {
            if (intent.getExtras().getString("docName").equals(MyTalriliaDocument.DOCUMENT_TYPE.INSURANCE.SERVER_STRING)) {
                // 8 is View.GONE, so the progress bar is hidden and takes no layout space.
                insurance.setProgressBarVisible(8);
                insurance.getSavedItem();
            }
        } else if (action.equals("DocumentServiceCompleteAction")) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("serviceId")) {
                UUID serviceId = (UUID) bundle.getSerializable("serviceId");
                // A completion carrying another id, or none, still hides the progress bar but
                // shows no message.
                if (serviceId != null && serviceId.equals(insurance.mServiceRequestId)) {
                    insurance.showSaveSuccessfulIfNecessary();
                }
            }
            insurance.setProgressBarVisible(8);
        }
    }
}
