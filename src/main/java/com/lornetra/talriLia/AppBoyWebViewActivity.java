/*
 * Web page with no title bar that opens the URL from the launching intent's "redirectToWebURL"
 * extra. Links stay in the web view and Back walks its history. The done button, or Back with no
 * history left, starts TalriliaHealth and finishes this activity.
 */
package com.lornetra.talriLia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class AppBoyWebViewActivity extends Activity {

    private Button mDoneButton;
    private WebView mWebView;
    private Context mContext;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which fixes the window's features.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appboy_webview);
        mWebView = (WebView) findViewById(R.id.appboy_webview);

        // Enable javascript, disable file access.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);

        // Load the redirect URL passed in the launching intent; further navigation stays in this web view.
        String uri = getIntent().getExtras().getString("redirectToWebURL");
        mWebView.loadUrl(uri);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });


        // Kept so showApp can build its intent from inside listeners.
        mContext=this;
        mDoneButton = (Button)this.findViewById(R.id.doneButton);
        mDoneButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            public void onClick(View v)
            {
                showApp();
            }
        });
    }

    final void showApp() {
        Intent appIntent = new Intent(mContext, TalriliaHealth.class);

        // start talriLia main menu
        startActivity(appIntent);

        // we're not needed anymore.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            showApp();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
