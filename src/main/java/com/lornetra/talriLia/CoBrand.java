/*
 * Fetches co-brand data for a family member and hands it to a caller's Listener. getInstance keeps
 * one instance per family member id in a static map. Each instance owns its own Volley queue built
 * on the application context. Every getData call sends a fresh request. A non-empty JSON reply is
 * parsed into CoBrandData with Gson, together with an affiliated flag; Volley errors go to
 * onException.
 */
package com.lornetra.talriLia;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CoBrand {
    static final String TAG = CoBrand.class.getSimpleName();
    /**
     * The first %s takes the root URL and the second the family member id; the logo_size query is
     * fixed.
     */
    private static final String COBRAND_URL = "%s/api/v1/employer_solutions/family_members/%s/co_brand.json?logo_size=android";

    private Context mContext;
    Gson mGson;
    CoBrandData mCoBrand;

    /**
     * Keyed only by family member id; entries are never removed.
     */
    private static Map<String, CoBrand> sInstanceMap = new HashMap<String, CoBrand>();
    private RequestQueue mQueue;
    private String mFamilyMemberId;
    private String mRootUrl;

    /**
     * Exactly one of the two methods is called for each request, on success or on a Volley error.
     */
    public interface Listener {
        void onCoBrandReceived(CoBrandData data, boolean affiliated);

        void onException(Exception e);
    }

    public void getData(Listener listener) {
        populate(listener);
    }

    private CoBrand(Context context, String familyMemberId, String rootUrl) {
        // The application context keeps the cached instance from holding on to the calling
        // activity.
        mContext = context.getApplicationContext();
        this.mFamilyMemberId = familyMemberId;
        this.mRootUrl = rootUrl;
        mQueue = Volley.newRequestQueue(mContext);
        // The policy maps CoBrandData's camelCase fields to snake_case JSON keys.
        mGson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }

    private void populate(final Listener listener) {
        String cobrandUrl = String.format(COBRAND_URL, mRootUrl, mFamilyMemberId);
        CoBrandRequest request = new CoBrandRequest(cobrandUrl, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                // Reset on every response, so an earlier result is never reported again.
                mCoBrand = null;
                boolean affiliated = false;
                // Null body: no data and not affiliated. Empty object: no data but affiliated.
                // Populated object: parsed data and affiliated.
                if (data == null) {
                    Log.d(TAG, "Received 206 - no insurance data populated for user");
                } else if (data.length() == 0) {
                    Log.d(TAG, "Received { } - invalid insurance or network without cobrand");
                    affiliated = true;
                } else {
                    Log.d(TAG, "Received a populated cobrand object");
                    mCoBrand = mGson.fromJson(data.toString(), CoBrandData.class);
                    affiliated = true;
                }
                listener.onCoBrandReceived(mCoBrand, affiliated);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                listener.onException(volleyError);
            }
        });
        mQueue.add(request);
    }

    public static CoBrand getInstance(Context context, String familyMemberId, String rootUrl) {
        // The context and rootUrl are used only when the instance is first created; later calls
        // with the same id reuse the first root URL.
        CoBrand instance = sInstanceMap.get(familyMemberId);
        if (instance == null) {
            instance = new CoBrand(context, familyMemberId, rootUrl);
            sInstanceMap.put(familyMemberId, instance);
        }
        return instance;
    }
}
