/*
 * Holds one Volley request queue whose Apache HTTP client shares a cookie store, so cookies set by
 * one reply are sent with later requests. initialize must run before getInstance, which otherwise
 * returns null, and each call replaces the instance. reset builds a new client, store and queue,
 * which discards every stored cookie. A store obtained earlier from getCookieStore still refers to
 * the old one.
 */
package com.talrilia.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkSession {
    private static final String TAG = NetworkSession.class.getSimpleName();

    private RequestQueue requestQueue;
    private Context context;
    private static NetworkSession instance;
    private CookieStore cookieStore;

    private NetworkSession(Context context) {
        // Only the application context is kept, so the queue does not hold on to an activity.
        this.context = context.getApplicationContext();
        createSession();
    }

    private void createSession() {
        Log.d(TAG, "creating networking session");
        context = context.getApplicationContext();
        DefaultHttpClient httpClient = new DefaultHttpClient();
        cookieStore = new BasicCookieStore();
        httpClient.setCookieStore(cookieStore);
        HttpClientStack stack = new HttpClientStack(httpClient);
        requestQueue = Volley.newRequestQueue(context, stack);
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public static void initialize(Context appContext) {
        instance = new NetworkSession(appContext);
    }

    public static NetworkSession getInstance() {
        return instance;
    }

    public void add(GsonRequest gsonRequest) {
        requestQueue.add(gsonRequest);
    }

    public void reset() {
        createSession();
    }
}
