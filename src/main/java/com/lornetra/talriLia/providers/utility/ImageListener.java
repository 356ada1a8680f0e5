/*
 * Callback pair that reports a fetched bitmap with its URL, or a failure.
 */
package com.lornetra.talriLia.providers.utility;

import android.graphics.Bitmap;

public interface ImageListener {
    void onImageFetched(Bitmap b, String url);
    void onError(Exception e);
}
