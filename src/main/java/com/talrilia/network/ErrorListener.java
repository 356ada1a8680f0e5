/*
 * Adapts Volley's one-argument error callback to a three-argument form, using status 0 and a null
 * body when only the Volley error is known.
 */
package com.talrilia.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class ErrorListener implements Response.ErrorListener {

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        onErrorResponse(volleyError, 0, null);
    }

    public abstract void onErrorResponse(Throwable error, int statusCode, String responseBody);
}
