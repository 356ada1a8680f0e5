/*
 * Requests one cost estimate through ApiClient and reports the outcome to a ResponseCallback,
 * always as a Pair whose first item is the request content. The caller invokes
 * requestCostEstimate, which stores the callback and key; ApiClient then calls back onSuccess or
 * onError on this instance. A success status yields a parsed CostEstimateData, while failures
 * carry either the status JSONObject or a message string as the Pair's second item.
 */
package com.pelbevio.mpelib.controller;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.pelbevio.api.ApiClient;
import com.pelbevio.api.ApiCallback;
import com.pelbevio.mpelib.callback.ResponseCallback;
import com.pelbevio.mpelib.model.CostEstimateData;

import org.json.JSONObject;

public class CostResultsController implements ApiCallback {
    public static final String LOG_TAG = ProviderSearchController.class.getSimpleName();
    ResponseCallback listener = null;
    /**
     * Set on each requestCostEstimate call and attached to whichever response arrives next, so one
     * instance should carry one request at a time.
     */
    private String requestKey;

    // request the cost estimate for the given content; the result is paired with that content as its key
    public void requestCostEstimate(Context context, ResponseCallback callback, String requestContent) {
        this.listener = callback;
        this.requestKey = requestContent;

        ApiClient.setContext(context);
        ApiClient.postCostEstimate(requestContent, this);
    }

    @Override
    public void onSuccess(final JSONObject response) {

        Log.d(LOG_TAG, "onResponse in CostResults CONTROLLER");

        if (response != null) {
            JSONObject getCostEstimateResponse = response.optJSONObject("GetCostEstimationsRes");

            // Prefers the Status nested under GetCostEstimationsRes and falls back to a top-level
            // Status.
            JSONObject statusObject = null;
            if(getCostEstimateResponse != null) {
                statusObject = getCostEstimateResponse.optJSONObject("Status");
            } else {
                statusObject = response.optJSONObject("Status");
            }


            if (statusObject != null && isSuccessStatus(statusObject)) {

                CostEstimateData costEstimate = new CostEstimateData();
                costEstimate.parse(response);
                Pair<String, CostEstimateData> result = new Pair(requestKey, costEstimate);
                listener.onSuccess(result);
            } else {
                // statusObject may be null here, so the failure Pair can carry a null second item.
                Pair<String, JSONObject> result = new Pair(requestKey, statusObject);
                listener.onFailure(result);

            }
        } else {
            Pair<String, String> result = new Pair(requestKey, "Error Retrieving Cost Estimate, no response from server");
            listener.onFailure(result);
        }
    }

    @Override
    public void onError(final String error) {
        Log.d(LOG_TAG, "Aetna API Error (CostEstimate) in getting results.");


        Pair<String, String> result = new Pair(requestKey, "Aetna API Error (CostEstimate) in getting results.");
        listener.onFailure(result);
    }

    // checks whether a status object reports success, logging the failure details otherwise
    public boolean isSuccessStatus(JSONObject status) {
        // optString yields an empty string for a missing key, so a Status without StatusCode is a
        // failure; for example "600" returns false after logging the AdditionalStatus code and
        // detail.
        String statusCodeValue = status.optString("StatusCode");
        if (statusCodeValue != null) {
            if (statusCodeValue.equals("200") || statusCodeValue.equals("0")) {
                return true;
            } else {
                JSONObject additionalStatus = status.optJSONObject("AdditionalStatus");
                if (additionalStatus != null) {
                    String additionalStatusCode = additionalStatus.optString("StatusCode", "");
                    String additionalStatusDetail = additionalStatus.optString("Detail", "");
                    Log.d(LOG_TAG, "Status indicated failure: " + additionalStatusCode + " : " + additionalStatusDetail);
                }
            }
        }
        return false;
    }
}
