/*
 * Stores a context and a data bundle, passes them to mFacebook with a TalriliaDialogListener, and
 * reports the outcome through the listener. Each callback records a "<clickstream_type>_share"
 * event on the stored TalriliaRootActivity with the bundle's clickstream_type_id, defaulting to 0,
 * and shows a toast. showDialog must run first, because the listener reads mContext and mData,
 * which it sets.
 */
package com.lornetra.talriLia.common.util;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.b.a.a;
import com.b.a.c;
import com.b.a.d;
import com.b.a.f;
import com.b.a.g;
import com.b.a.j;
import com.lornetra.talriLia.TalriliaRootActivity;
import com.lornetra.talriLia.common.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {

    private Context mContext;
    private f mFacebook = new f("YOUR_FACEBOOK_APP_ID");
    private Bundle mData;

    public void showDialog(Context context, Bundle data) {
        mContext = context;
        mData = data;
        // The context is stored for the listener, which casts it to TalriliaRootActivity, so
        // callers must pass that activity type.
        mFacebook.a(context, "feed", data, new TalriliaDialogListener());
    }

    public class WallPostRequestListener extends d  {
        @Override
        public void onComplete(String response, Object state) {
            try {
                JSONObject json = j.c(response);
                json.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (g e) {
                e.printStackTrace();
            }
        }
    }

    public class TalriliaDialogListener extends c {

        a mAsyncRunner = new a(mFacebook);


        @Override
        public void onComplete(Bundle values) {

            ((TalriliaRootActivity)mContext).captureData(String.format("%s_share", mData.getString("clickstream_type")), mData.getLong("clickstream_type_id", 0), "facebook", "posted");
            String postId = values.getString("post_id");
            if (postId != null) {
                ((TalriliaRootActivity)mContext).captureData(String.format("%s_share", mData.getString("clickstream_type")), mData.getLong("clickstream_type_id", 0), "facebook", String.format("posted_%s", postId));
                Toast.makeText(mContext, mContext.getString(R.string.posted_on_facebook), Toast.LENGTH_SHORT).show();
                // A successful post ID and a new WallPostRequestListener are handed on to
                // mAsyncRunner.
                mAsyncRunner.a(postId, new WallPostRequestListener());
            }
            else {
                ((TalriliaRootActivity)mContext).captureData(String.format("%s_share", mData.getString("clickstream_type")), mData.getLong("clickstream_type_id", 0), "facebook", "cancelled");
                Toast.makeText(mContext, mContext.getString(R.string.posting_to_facebook_failed), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
            ((TalriliaRootActivity)mContext).captureData(String.format("%s_share", mData.getString("clickstream_type")), mData.getLong("clickstream_type_id", 0), "facebook", "cancelled");
            Toast.makeText(mContext, mContext.getString(R.string.facebook_post_cancelled), Toast.LENGTH_SHORT).show();
        }
    }
}
