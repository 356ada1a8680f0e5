/*
 * Reloads the saved-medications screen from the local database when the document service
 * broadcasts a new document. It acts only when the broadcast names the medication document type.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lornetra.talriLia.my.MyTalriliaDocument;

class MedicationDocumentReceiver extends BroadcastReceiver {
    final SavedMedications activity;

    MedicationDocumentReceiver(SavedMedications savedMedications) {
        activity = savedMedications;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();
        String s = b.getString("docName");
        // Condition and other document broadcasts are ignored. The intent needs extras containing
        // docName, or this throws before the comparison.
        if (s.equals(MyTalriliaDocument.DOCUMENT_TYPE.MEDICATION.SERVER_STRING)) {
            Log.d("MARK", "flash gsc onReceive ");
            this.activity.getSavedMedications();
        }
        
    }
}
