/*
 * Reloads the saved-conditions screen from the local database when the document service broadcasts
 * that a new document arrived. It acts only when the broadcast names the condition document type.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lornetra.talriLia.my.MyTalriliaDocument;

class DiseaseDocumentReceiver extends BroadcastReceiver {
    final SavedDiseases activity;

    DiseaseDocumentReceiver(SavedDiseases savedDiseases) {
        activity = savedDiseases;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();
        String s = b.getString("docName");
        // Broadcasts for other document types, such as medications, are ignored. The intent must
        // carry extras with a docName value, or this line throws.
        if (s.equals(MyTalriliaDocument.DOCUMENT_TYPE.CONDITION.SERVER_STRING)) {
            Log.d("MARK", "flash gsc onReceive ");
            this.activity.getSavedConditions();
        }
        
    }
}
