/*
 * First stage of loading saved providers. It reads saved facility items and joins their ids with
 * commas into savedFacilities. It then requests saved physicians for the same profile
 * asynchronously, passing itself to ProvidersWebView$11$1, which shares both StringBuilders.
 */
package com.lornetra.talriLia;

import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;

import java.util.List;

class ProvidersWebView$11
    implements MyTalriliaDataItem.MyTalriliaDataItemListener
{

    @Override
	public void onDocumentsRead(List<MyTalriliaDataItem> list)
    {
        for(int i = 0; i < list.size(); i++)
        {
            String s = "";
            if(i < list.size() - 1)
                s = ",";
            MyTalriliaDataItem score = list.get(i);
            savedFacilities.append(score.getId() + s);
        }

        // The physician read is chained here, so savedFacilities is already filled when the second
        // stage checks both buffers.
        docDB.getSavedDataItemsAsync(profileId, MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN, new ProvidersWebView$11$1(this));
    }

    @Override
	public void onNoKey1()
    {
    }

    ProvidersWebView$11(ProvidersWebView providerswebview, StringBuilder stringbuilder, DocumentDatabase documentdatabase, String s, StringBuilder stringbuilder1)
    {
        providersWebView = providerswebview;
        savedFacilities = stringbuilder;
        docDB = documentdatabase;
        profileId = s;
        savedPhysicians = stringbuilder1;
    }

    final ProvidersWebView providersWebView;
    final StringBuilder savedFacilities;
    final DocumentDatabase docDB;
    final String profileId;
    final StringBuilder savedPhysicians;
}
