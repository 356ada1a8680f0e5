/*
 * Turns the reply to a co-brand GET into a Volley response. Volley calls parseNetworkResponse on a
 * worker thread, and the result reaches the listener given to the constructor. That result is
 * either a JSONObject or null. Decoding and JSON failures become a ParseError for the error
 * listener instead.
 */
package com.lornetra.talriLia;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * GET of a member's co-brand JSON. A 206 reply (no insurance data for the member) is delivered
 * as a null object; any other reply is parsed as a JSON object.
 */
public class CoBrandRequest extends JsonObjectRequest {

    public CoBrandRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Passing null as the request object means the GET carries no JSON body.
        super(Method.GET, url, (JSONObject) null, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // A 206 skips parsing altogether, so the listener must accept a null object; cache headers
        // are still applied to it.
        if (response.statusCode == 206) {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        try {
            // The charset comes from the Content-Type header; Volley's parser falls back to
            // ISO-8859-1 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failure kinds are wrapped the same way, so the error listener cannot tell a bad
            // charset from bad JSON.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
