package com.lornetra.talriLia.view.provider;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lornetra.talriLia.providers.ProviderManager;

import java.net.URL;

import org.json.JSONObject;

/**
 * Uses Volley library to do networking.
 */
public class NetworkManager implements ProviderManager.NetworkResourceCollector {

    private RequestQueue mQueue;
    private  RetryPolicy mRetryPolicy;

    public NetworkManager(Context context) {
        // One queue per instance; each NetworkManager starts its own Volley dispatch threads, so
        // callers should not create one per request.
        mQueue = Volley.newRequestQueue(context);
        // Volley's default policy with a 20000 ms initial timeout, 3 retries and backoff
        // multiplier 1.0, so every try waits 20 s and a request can take up to four attempts
        // before the error listener fires.
        mRetryPolicy = new DefaultRetryPolicy(20000, 3, 1.0f);
    }

    /**
     * Fetches the resource at a URL and reports the result or the error to the receiver.
     * @param url Where the data we want is
     * @param receiver Where to send the data
     */
    @Override
    public void getNetworkResource(URL url, final ProviderManager.NetworkResourceReceiver receiver) {
        // Volley delivers both callbacks on the main thread, so the receiver may touch views
        // directly.
        Request<JSONObject> req = new JsonObjectRequest(Request.Method.GET, url.toString(), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        receiver.onResourceReceived(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receiver.onException(error);
            }
        });
        // Every request gets its own policy instance, since the policy keeps per-request retry
        // state.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
        mQueue.add(req);
    }

    /**
     * @param url Where the data goes
     * @param data The data to post
     * @param receiver Where to send the response
     */
    @Override
    public void postNetworkResource(URL url, final JSONObject data, final ProviderManager.NetworkResourceReceiver receiver) {
        // The body is sent as JSON; a response body that is not a JSON object arrives as an error,
        // not as a result.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url.toString(), data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        receiver.onResourceReceived(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receiver.onException(error);
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
        mQueue.add(req);
    }

    @Override
    public void putNetworkResource(URL url, final JSONObject data, final ProviderManager.NetworkResourceReceiver receiver) {
        // Same as POST but with the PUT verb; the receiver gets exactly one of the two callbacks.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, url.toString(), data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        receiver.onResourceReceived(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receiver.onException(error);
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
        mQueue.add(req);
    }

    /**
     * @param url To the thing to delete.
     * @param receiver Where to send the response
     */
    @Override
    public void deleteNetworkResource(URL url, final ProviderManager.NetworkResourceReceiver receiver) {
        // No body is sent; an empty or non-object response from the server is reported through
        // onException.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.DELETE, url.toString(), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        receiver.onResourceReceived(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receiver.onException(error);
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
        mQueue.add(req);
    }
}
