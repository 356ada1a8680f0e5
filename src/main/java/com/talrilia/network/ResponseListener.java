/*
 * Adapts Volley's one-argument success callback to a form that also takes headers and a status,
 * filling them with null and 0.
 */
package com.talrilia.network;

import com.android.volley.Response;

import java.util.Map;

public abstract class ResponseListener<T> implements Response.Listener<T> {

    @Override
    public void onResponse(T response) {
        onResponse(response, null, 0);
    }

    public abstract void onResponse(T response, Map<String, String> responseHeaders, int statusCode);
}
