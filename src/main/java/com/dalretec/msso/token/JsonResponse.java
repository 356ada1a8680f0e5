/*
 * Parses a token-endpoint reply body once, in the constructor, and keeps both the raw text and the
 * parsed object alongside the HTTP status. Getters read named fields on demand and give null, or 0
 * for the lifetime, when a field is absent, so callers never handle parse errors after
 * construction.
 */
package com.dalretec.msso.token;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonResponse {
    private static final String TAG = JsonResponse.class.getName();

    final String json;
    final JSONObject parsed;
    int status;

    public JsonResponse(final int status, final String json) throws JSONException {
        this.status = status;
        if (json == null) throw new NullPointerException("json");
        this.json = json;

        final Object parseResult = new JSONTokener(json).nextValue();
        if (parseResult == null)
            throw new JSONException("JSON response parsed to NULL");

        // Only a top-level object is accepted; an array or bare value is rejected here, so parsed
        // is always an object afterwards.
        if (!(parseResult instanceof JSONObject)) {
            Log.d(TAG, "JSON response was not of type JSONObject: type=" + parseResult.getClass());
            throw new JSONException("JSON response did not contain a JSON object");
        }
        parsed = (JSONObject) parseResult;
    }

    private String getOptionalString(final String key) {
        String result = null;
        try {
            // getString throws when the key is missing, which is turned into null.
            result = parsed.getString(key);
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }

    public int getStatus() {
        return status;
    }

    public String getJson() {
        return json;
    }

    /**
     * Depends only on an "error" field being present, not on the status code.
     */
    public boolean isError() {
        return getError() != null;
    }

    public String getTokenType() {
        return getOptionalString("token_type");
    }

    public String getAccessToken() {
        return getOptionalString("access_token");
    }
    
    public String getRefreshToken() {
        return getOptionalString("refresh_token");
    }
    
    public IdToken getIdToken() {
        final String idToken = getOptionalString("id_token");
        // The type is looked up separately and may be null even when a token exists.
        return idToken != null? new IdToken(idToken, getOptionalString("id_token_type")) : null;
    }

    public long getExpiresIn() {
        long result = 0;
        try {
            // A missing or non-numeric "expires_in" leaves the result at 0.
            result = parsed.getLong("expires_in");
        } catch (JSONException e) {
        }
        return result;
    }

    public String getError() {
        return getOptionalString("error");
    }

    public String getErrorDescription() {
        return getOptionalString("error_description");
    }

    //check if the token type is a bearer token
    public boolean isBearer(){
        final String tokenType = getTokenType();
        // A missing token type compares as false, and "Bearer" matches as well as "bearer".
        return "bearer".equalsIgnoreCase(tokenType);
    }

}
