/*
 * Holds only the logo URL. The layout is set in onCreate, which runs on the first show; the logo
 * then downloads on a background thread and is set on the UI thread. A missing URL or a failed
 * download leaves the layout's own image.
 */
package com.lornetra.talriLia.view.my;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lornetra.talriLia.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Shown while an insurer account link takes long: a progress wheel and the insurer's logo, loaded from its URL
 * in the background.
 */
public class NavigatorLinkLoadingDialog extends Dialog {

    private String mLogoUrl;

    public NavigatorLinkLoadingDialog(Context context) {
        super(context);
    }

    /**
     * Has to be called before the first show(), since onCreate reads the URL only once.
     */
    public void setLogoUrl(String logoUrl) {
        mLogoUrl = logoUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigator_link_loading);
        if (TextUtils.isEmpty(mLogoUrl)) {
            return;
        }
        final ImageView logo = (ImageView) findViewById(R.id.navigator_link_logo);
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... urls) {
                // Opens a plain network stream off the main thread; try-with-resources closes it
                // whether decoding succeeds or throws.
                try (InputStream in = new URL(urls[0]).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, such as a malformed URL or no network, ends as a null bitmap,
                    // the same result decodeStream gives for data it cannot decode.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // On null the image view keeps what the layout gave it.
                if (bitmap != null) {
                    logo.setImageBitmap(bitmap);
                }
            }
        }.execute(mLogoUrl);
    }
}
