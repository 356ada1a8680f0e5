package com.pelbevio.api;

import org.json.JSONObject;

/**
 * The ApiCallback interface defines the methods used to respond to asynchronous API responses.
 */
public interface ApiCallback{
    /**
     * onSuccess may be passed null when the body did not parse as JSON, so implementations must
     * handle a null response.
     */
    void onSuccess(JSONObject response);
    void onError(String error);
}
