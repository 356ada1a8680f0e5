/*
 * Plugged into a WebView, it decides for each link whether the view may load it, and it ends any
 * page load that reports a certificate error. Subclasses reach the context through mContext.
 */
package com.lornetra.talriLia;

import android.content.Context;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the app's web screens: pages whose certificate fails are not loaded, and
 * links to local files or scripts are not followed.
 */
public class SecureWebViewClient extends WebViewClient {
    private static final String TAG = SecureWebViewClient.class.getSimpleName();

    protected final Context mContext;

    public SecureWebViewClient(Context context) {
        mContext = context;
    }

    /** Consumes (refuses) file: and javascript: links; anything else is left to the caller. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The checks are case-sensitive prefix matches. A null url falls through to false, which
        // lets the WebView load it itself.
        if (url != null && (url.startsWith("file:") || url.startsWith("javascript:"))) {
            Log.w(TAG, "Refused link " + url);
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.w(TAG, "Refused page with certificate error " + error);
        // cancel() stops the load outright; the user is never offered a way to proceed.
        handler.cancel();
    }
}
