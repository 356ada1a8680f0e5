/*
 * A Volley request that serializes an optional body to JSON and parses the reply into a given
 * type, with Gson mapping snake_case field names. Parsing runs before delivery:
 * parseNetworkResponse or parseNetworkError record the status code, headers or error body in
 * fields. deliverResponse or deliverError then pass these to the three-argument listeners instead
 * of Volley's one-argument ones. Every request sends a fixed User-Agent header and declares a JSON
 * content type.
 */
package com.talrilia.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.JsonParseException;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes a GSON request and returns a parsed object from JSON.
 *
 * @param <ResponseBody> type the JSON response is parsed into
 * @param <RequestBody>  type sent as the JSON request body
 */
public class GsonRequest<ResponseBody, RequestBody> extends Request<ResponseBody> {
    public static final String TAG = GsonRequest.class.getSimpleName();

    /**
     * Caller-supplied headers, possibly null; getHeaders copies them into a new map rather than
     * returning this one.
     */
    private final Map<String, String> headers;
    private final ResponseListener<ResponseBody> listener;
    private final ErrorListener errorListener;
    private Gson gson;
    private Type responseType;


    private RequestBody requestBody;

    /**
     * Set in parseNetworkResponse and read in deliverResponse; parseNetworkError does not set it.
     */
    private Map<String, String> responseHeaders;
    /**
     * Decoded body of an error reply. It stays null when there was no network response, or when
     * that response lacked data or headers.
     */
    private String errorBody;
    /**
     * Stays 0 when an error arrives without any network response, such as a timeout or an
     * unresolved host.
     */
    private int statusCode;

    public GsonRequest(int method, String url, Type type, Map<String, String> headers,
                       ResponseListener<ResponseBody> listener, ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.listener = listener;
        this.errorListener = errorListener;
        responseType = type;
        // Snake_case naming lets a JSON key such as first_name fill a Java field firstName, both
        // when reading replies and when writing bodies.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }

    /**
     * For calls that send a JSON body; the other constructor leaves requestBody null.
     */
    public GsonRequest(int method, String url, Type type, RequestBody requestBody, Map<String, String> headers,
                       ResponseListener<ResponseBody> listener, ErrorListener errorListener) {
        this(method, url, type, headers, listener, errorListener);
        this.requestBody = requestBody;
        responseType = type;
    }


    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] content = null;
        // With a body, the JSON text is encoded as UTF-8. Without one, Volley's default body is
        // used, which is built from getParams and is null unless that method is overridden.
        if (requestBody != null) {
            String requestBodyObj = gson.toJson(requestBody);
            Log.d(TAG, "requestBodyObj length: " + requestBodyObj.length());
            try {
                content = requestBodyObj.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "requestBodyObj was null");
            content = super.getBody();
        }
        return content;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        if (this.headers != null) {
            headers.putAll(this.headers);
        }
        Log.d(TAG, "inserting user-agent header");
        // Put after the caller's headers, so it replaces any User-Agent they supplied.
        headers.put("User-Agent", "talriLiaAPI Client for Android");
        return headers;
    }

    @Override
    protected void deliverResponse(ResponseBody response) {
        listener.onResponse(response, responseHeaders, statusCode);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Captures the status and body before Volley's default handling so deliverError can report
        // them. The body is decoded with the charset named in the reply headers, or Volley's
        // default when none is named.
        if (volleyError.networkResponse != null) {
            if (volleyError.networkResponse.data == null) {
                Log.d(TAG, "volleyError.networkResponse.data was null");
            }
            if (volleyError.networkResponse.headers == null) {
                Log.d(TAG, "volleyError.networkResponse.headers was null");
            }
            statusCode = volleyError.networkResponse.statusCode;
            if (volleyError.networkResponse.data != null && volleyError.networkResponse.headers != null) {
                try {
                    errorBody = new String(volleyError.networkResponse.data,
                            HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                } catch (UnsupportedEncodingException e) {
                    Log.d(TAG, "encoding error", e);
                    e.printStackTrace();
                }
            }
        } else {
            Log.d(TAG, "volleyError.networkResponse was null");
        }
        return super.parseNetworkError(volleyError);
    }

    @Override
    public void deliverError(VolleyError volleyError) {
        // Bypasses Volley's one-argument callback so the listener receives the status and raw
        // error body captured during parsing.
        errorListener.onErrorResponse(volleyError, statusCode, errorBody);
    }

    @Override
    protected Response<ResponseBody> parseNetworkResponse(NetworkResponse response) {
        try {
            // Status and headers are saved here because Volley passes only the parsed body to
            // deliverResponse.
            statusCode = response.statusCode;
            responseHeaders = response.headers;
            String responseBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d(TAG, "responseBody length: " + responseBody.length());
            ResponseBody responseObj = null;
            try {
                // If this exception type is thrown, the call fails with a ParseError; an empty
                // body still succeeds with a null body, so listeners must allow for a null response.
                responseObj = gson.fromJson(responseBody, responseType);
            } catch (JsonParseException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
            // parseCacheHeaders lets Volley cache the reply according to its HTTP cache headers.
            return Response.success(responseObj, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "response error", e);
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "response error", e);
            return Response.error(new ParseError(e));
        }
    }
}
