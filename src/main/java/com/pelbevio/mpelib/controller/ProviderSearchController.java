/*
 * Runs provider searches by postal code, optionally narrowed by a last-name or full-name filter,
 * and turns the response into a SearchResultListData or a failure message. Each search method
 * stores the callback in listener, builds the URL and hands it to ApiClient with this instance as
 * the ApiCallback, so the latest search owns the shared listener. Unlike the cost estimate
 * controller, failures reach the callback as plain strings rather than Pairs.
 */
package com.pelbevio.mpelib.controller;

import android.content.Context;
import android.util.Log;

import com.pelbevio.api.ApiClient;
import com.pelbevio.api.ApiCallback;
import com.pelbevio.mpelib.callback.ResponseCallback;
import com.pelbevio.mpelib.model.SearchResultListData;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ProviderSearchController implements ApiCallback {
    public static final String LOG_TAG = ProviderSearchController.class.getSimpleName();
    ResponseCallback listener = null;

    public void searchProvidersByPostalCode(Context context, ResponseCallback callback, String baseURL, String postalCode, int resultSetSize) {
        this.listener = callback;

        // The postal code goes in as given; a name filter, when present, is appended after it as
        // an '&' parameter.
        String URL = String.format(baseURL) + "?postalCode=" + postalCode;

        ApiClient.setContext(context);
        ApiClient.getCategoriesQuietly(URL, this);
    }

    public void searchProvidersByLastName(Context context, ResponseCallback callback, String baseURL, String postalCode, int resultSetSize, String lastName) {
        this.listener = callback;

        String URL = String.format(baseURL) + "?postalCode=" + postalCode;

        // A null or empty name leaves the search as a plain postal code query.
        if(lastName != null && lastName.length() > 0) {
            URL += this.buildNameFilter( lastName, "nameLast");
        }

        ApiClient.setContext(context);
        ApiClient.getCategoriesQuietly(URL, this);
    }

    public void searchProvidersByFullName(Context context, ResponseCallback callback, String baseURL, String postalCode, int resultSetSize, String firstName) {
        this.listener = callback;

        String URL = String.format(baseURL) + "?postalCode=" + postalCode;

        if(firstName != null && firstName.length() > 0) {
            // The firstName argument is filtered against the nameFull attribute.
            URL += this.buildNameFilter( firstName, "nameFull");
        }

        ApiClient.setContext(context);
        ApiClient.getCategoriesQuietly(URL, this);
    }

    @Override
    public void onSuccess(final JSONObject response) {

        Log.d(LOG_TAG, "onResponse in CONTROLLER");

        if (response != null) {
            JSONObject searchProvidersResponse = response.optJSONObject("SearchProvidersRes");

            // Prefers the Status nested under SearchProvidersRes and falls back to a top-level
            // Status.
            JSONObject statusObject = null;
            if(searchProvidersResponse != null) {
                statusObject = searchProvidersResponse.optJSONObject("Status");
            } else {
                statusObject = response.optJSONObject("Status");
            }


            if (statusObject != null && isSuccessStatus(statusObject)) {

                SearchResultListData searchResultList = new SearchResultListData();
                // The whole response is parsed, not just the nested SearchProvidersRes object.
                searchResultList.parse(response);
                listener.onSuccess(searchResultList);
            } else {
                // A missing status object or AdditionalStatus gives a generic failure.
                JSONObject additionalStatus = statusObject == null ? null : statusObject.optJSONObject("AdditionalStatus");
                if(additionalStatus != null) {
                    String status = additionalStatus.optString("StatusCode");

                    // ERROR003: no providers found for the specified inputs
                    if ("ERROR003".equals(status)) {
                        listener.onFailure("No providers found for the specified inputs.");
                    } else {
                        // Other AdditionalStatus codes pass their Detail through, which is an
                        // empty string when Detail is absent.
                        String detail = additionalStatus.optString("Detail");
                        listener.onFailure(detail);
                    }
                } else {
                    listener.onFailure("Aetna API Error in getting results.");
                }
            }
        } else {

            Log.e(LOG_TAG, "Aetna API Error in getting results.");
            listener.onFailure("Aetna API Error in getting results.");
        }
    }

    @Override
    public void onError(final String error) {
        Log.e(LOG_TAG, "Aetna API Error (Provider ResultsList) in getting results");

        // The error text from ApiClient is dropped; the callback always gets this fixed message.
        listener.onFailure("Aetna API Error (Provider ResultsList) in getting results");
    }

    // checks whether a status object reports success, logging the failure details otherwise
    public boolean isSuccessStatus(JSONObject status) {
        // Success means a StatusCode of "200" or "0"; a missing StatusCode reads as an empty
        // string and fails.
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

    /**
     * Returns an '&listSelections=' parameter for appending to a query that already has '?'.
     * Example: "Smith, J" with nameLast becomes
     * &listSelections=%5b%28listFilterCode%3DSmith+J%2ClistAttributeName%3DnameLast%29%5d, the
     * comma dropped and the space encoded as '+'. A null value logs an error and yields an empty
     * string, leaving the URL unchanged.
     */
    private String buildNameFilter(String filterStr, String attribute) {
        String listSelections = "";

        if(filterStr  == null) {
            Log.e("runDLE", "Selected name filter is null and must be provided");
        } else {
            //encode the filter, kill any commas (they are only separators)
            listSelections = "&listSelections=%5b" +  URLEncoder.encode("(listFilterCode=" + filterStr.replace(",", "") +",listAttributeName=" + attribute +")") + "%5d"; //the brackets are percent encoded already
        }

        return listSelections;

    }
}
