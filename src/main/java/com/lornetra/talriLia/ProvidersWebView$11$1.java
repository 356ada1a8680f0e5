/*
 * Second stage of the saved-providers lookup. It appends saved physician ids to the outer
 * listener's comma-joined buffer. If both the facility and physician buffers are empty, it opens
 * NoSavedProviders and finishes the activity. Otherwise it loads the saved-providers URL with
 * whichever id lists exist.
 */
package com.lornetra.talriLia;

import android.content.Intent;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.view.my.NoSavedProviders;

import java.util.List;

class ProvidersWebView$11$1 implements MyTalriliaDataItem.MyTalriliaDataItemListener
{

    public void onDocumentsRead(List<MyTalriliaDataItem> list)
    {
        for(int j = 0; j < list.size(); j++)
        {
            String s = "";
            // A comma follows every id but the last, so ids 4 and 7 become '4,7'.
            if(j < list.size() - 1)
                s = ",";
            MyTalriliaDataItem score = (MyTalriliaDataItem)list.get(j);
            outer.savedPhysicians.append(score.getId() + s);
        }

        if(outer.savedFacilities.length() < 1 && outer.savedPhysicians.length() < 1)
        {
            Intent i = new Intent(outer.providersWebView, NoSavedProviders.class);
            i.putExtra("sessionId", outer.providersWebView.mSessionId);
            outer.providersWebView.startActivity(i);
            outer.providersWebView.finish();
        } else
        {
            String url = NonDbConstants.url.SAVED_PROVIDERS_URL;
            if(outer.savedFacilities.length() > 0)
                url = url + "&medical_facility_ids=" + outer.savedFacilities;
            if(outer.savedPhysicians.length() > 0)
                url = url + "&physician_ids=" + outer.savedPhysicians;
            // History is cleared so the back list starts at this page; mUrl is adjusted separately
            // from the url actually loaded.
            outer.providersWebView.mWebView.clearHistory();
            outer.providersWebView.mUrl = outer.providersWebView.addMedicalSpecialtyIfNotSet(outer.providersWebView.mUrl);
            outer.providersWebView.mWebView.loadUrl(url);
        }
    }

    public void onNoKey1()
    {
    }

    ProvidersWebView$11$1(ProvidersWebView$11 outer)
    {
        this.outer = outer;
    }

    final ProvidersWebView$11 outer;
}
