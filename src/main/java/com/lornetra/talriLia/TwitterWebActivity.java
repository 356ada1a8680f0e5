package com.lornetra.talriLia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TwitterWebActivity extends Activity {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adjust the window width and height to show the correct size of the webview
        Rect rectangle = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        LayoutInflater layoutinflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutinflater.inflate(R.layout.twitter_webview, null);
        // Sizes the view to at least 80% of the visible frame; for example, a 1080x1920 frame
        // gives minimums of 864x1536.
        view.setMinimumWidth((int)(rectangle.width() * 0.8f));
        view.setMinimumHeight((int)(rectangle.height() * 0.8f));
        setContentView(view);

        WebView webview = (WebView) findViewById(R.id.webview);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        // JavaScript stays on for the authorization page, while local file access is turned off.
        settings.setAllowFileAccess(false);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                // The OAuth callback comes back on the app's custom scheme
                if(url != null && url.startsWith("myapp://oauth")){

                    Uri uri = Uri.parse(url);
                    // Presence alone decides the outcome: any value of denied, even an empty one,
                    // counts as a refusal.
                    final String denied = uri.getQueryParameter("denied");

                    if(denied != null){ //User denied the app access
                        TwitterWebActivity.this.setResult(RESULT_CANCELED);
                        TwitterWebActivity.this.finish();
                    }else{ //User authorized the app
                        final String oauth_token = uri.getQueryParameter("oauth_token");
                        // Either parameter is null if missing from the callback, and it is stored
                        // as given.
                        final String oauth_verifier = uri.getQueryParameter("oauth_verifier");

                        //This intent is returned to the caller's onActivityResult and
                        //carries the oauth_token and the oauth_verifier.
                        Intent twitterOAuthData = getIntent();
                        twitterOAuthData.putExtra("oauth_token", oauth_token);
                        twitterOAuthData.putExtra("oauth_verifier", oauth_verifier);

                        TwitterWebActivity.this.setResult(RESULT_OK, twitterOAuthData);
                        TwitterWebActivity.this.finish();
                    }

                }else{
                    // Every other URL leaves the WebView through an ACTION_VIEW activity;
                    // returning true below stops the WebView from loading it itself.
                    Uri urlLink = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, urlLink);
                    startActivity(intent);
                }
                return true;
            }
        });


        //Get the extras from the launching intent.
        final Bundle extras = getIntent().getExtras();
        // auth_url is the only extra read, and the launching intent must supply it.
        final String auth_url = extras.getString("auth_url");

        webview.loadUrl(auth_url);

    }


}
