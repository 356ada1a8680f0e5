/*
 * Completion listener for un-saving a provider. Once the database change finishes, it reloads the
 * web view and starts MyTalriliaDocumentService with a SYNC action and command 1. problem() has an
 * empty body.
 */
package com.lornetra.talriLia;

import android.content.Intent;

import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;

class ProvidersWebView$4$1 implements DocumentDatabase.DatabaseChangeListener {

    @Override
	public void onChangeCompleted()
    {
        outer.providersWebView.mWebView.reload();
        Intent intent = new Intent("android.intent.action.SYNC", null, outer.providersWebView, MyTalriliaDocumentService.class);
        intent.putExtra("command", 1);
        outer.providersWebView.startService(intent);
    }

    @Override
	public void problem()
    {
    }

    ProvidersWebView$4$1(ProvidersWebView$4 outer)
    {
        this.outer = outer;
    }

    final ProvidersWebView$4 outer;
}
