/*
 * Listener that scans saved items for the id in mIdToBeSavedOrUnsaved. It flags each match as
 * deleted under mDocTypeToSaveOrUnsave for this profile and attaches a ProvidersWebView$4$1 to
 * reload and sync afterwards.
 */
package com.lornetra.talriLia;

import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;

import java.util.Iterator;
import java.util.List;

class ProvidersWebView$4
    implements MyTalriliaDataItem.MyTalriliaDataItemListener
{

    @Override
	public void onDocumentsRead(List<MyTalriliaDataItem> saved)
    {
        Iterator<MyTalriliaDataItem> iterator = saved.iterator();
        // The loop does not stop at the first match, so duplicate ids are each flagged and each
        // trigger their own reload and sync.
        do
        {
            if(!iterator.hasNext())
                break;
            MyTalriliaDataItem dataItem = (MyTalriliaDataItem)iterator.next();
            if((long)dataItem.getId() == providersWebView.mIdToBeSavedOrUnsaved)
            {
                DocumentDatabase.DatabaseChangeListener listener = new ProvidersWebView$4$1(this);
                docDB.flagDataItemAsDeleted(providersWebView.mDocTypeToSaveOrUnsave, dataItem, profileId, listener);
            }
        } while(true);
    }

    @Override
	public void onNoKey1()
    {
    }

    ProvidersWebView$4(ProvidersWebView providerswebview, DocumentDatabase documentdatabase, String s)
    {
        providersWebView = providerswebview;
        docDB = documentdatabase;
        profileId = s;
    }

    final ProvidersWebView providersWebView;
    final DocumentDatabase docDB;
    final String profileId;
}
