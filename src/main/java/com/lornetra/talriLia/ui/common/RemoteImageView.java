/*
 * Image view that loads a bitmap from a URL string in the background and keeps every result in a
 * static map shared by all instances, keyed by URL. Cached bitmaps are delivered at once on the
 * calling thread, and misses start an ImageLoader task. An optional listener hears about success
 * or failure for the URL the view currently shows.
 */
package com.lornetra.talriLia.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lornetra.talriLia.common.util.RemoteUtil;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public class RemoteImageView extends ImageView {
    /**
     * Entries are never evicted. A failed load is stored as null, which get reports the same as a
     * miss, so that URL is fetched again next time.
     */
    private static Map<String, Bitmap> sCache = new HashMap<String, Bitmap>();
    private ImageLoadedListener mImageLoadedListener;
    private String mURL;

    public RemoteImageView(Context context) {
        this(context, null);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public void setImageURI(String url) {
        mURL = url;
        Bitmap image = sCache.get(mURL);
        // A cache hit calls onPostExecute directly without running the task, so the bitmap is set
        // synchronously.
        if(image != null)
            new ImageLoader().onPostExecute(new AbstractMap.SimpleEntry<String, Bitmap>(url, image));
        else new ImageLoader().execute(url);
    }

    @Override
    public void setImageURI(Uri uri) {
        setImageURI(uri.toString());
    }

    public void setImageLoadedListener(ImageLoadedListener listener) {
        mImageLoadedListener = listener;
    }

    public interface ImageLoadedListener {
        void onImageLoaded(Bitmap image);
        void onException(Exception e);
    }

    private class ImageLoader extends AsyncTask<String, Void, Map.Entry<String, Bitmap>> {
        @Override
        @SuppressLint("NewApi")
        protected Map.Entry<String, Bitmap> doInBackground(String... params) {
            String url = params[0];
            Bitmap image = null;
            try {
                // Any failure, including a decode that returns null, leaves image null and reaches
                // the listener only as a generic exception.
                byte[] data = RemoteUtil.readUrlToByteBuffer(url);
                image = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception e) {
            }

            sCache.put(url, image);
            return new AbstractMap.SimpleEntry<String, Bitmap>(url, image);
        }

        @Override
        protected void onPostExecute(Map.Entry<String, Bitmap> image) {
            Bitmap bitmap = image.getValue();
            // Results for any URL other than the latest one requested are dropped, so a view
            // reused for a new image is not overwritten by a slower earlier load.
            if(image.getKey().equals(mURL)) {
                if(bitmap != null) {
                    RemoteImageView.this.setImageBitmap(bitmap);
                    if(mImageLoadedListener != null)
                        mImageLoadedListener.onImageLoaded(bitmap);
                } else {
                    if(mImageLoadedListener != null)
                        mImageLoadedListener.onException(
                                new Exception("Image could not be loaded or was overwritten"));
                }
            }
        }
    }
}
