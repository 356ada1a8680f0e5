/*
 * Fetches the service bundles for a category and optional specialty and delivers them as
 * ServiceBundlesData or a failure to a ResponseCallback. requestBundles stores the callback,
 * builds a listSelections query and calls ApiClient with this instance, which later receives
 * onSuccess or onError. A top-level "No Bundles Found" detail is reported first through
 * onFailureWithSpecificMessage; other failures pass either the status JSONObject or a message
 * string to onFailure.
 */
package com.pelbevio.mpelib.servicebundles;

import android.content.Context;
import android.util.Log;

import com.pelbevio.api.ApiClient;
import com.pelbevio.api.ApiCallback;
import com.pelbevio.mpelib.callback.ResponseCallback;
import com.pelbevio.mpelib.model.ServiceBundlesData;
import com.pelbevio.mpelib.specialties.SpecialtyInfo;

import org.json.JSONObject;

public class ServiceBundlesController implements ApiCallback {
    public static final String LOG_TAG = ServiceBundlesController.class.getSimpleName();
    ResponseCallback listener = null;

    // request the service bundles for a category and specialty; the result goes to the callback
    public void requestBundles(Context context, ResponseCallback callback, String baseURL, String selectedCategory, SpecialtyInfo specialty) {
        this.listener = callback;

        ApiClient.setContext(context);
        String listSelectionsQuery = "";
        // A null specialty still sends the request, filtered by category alone.
        if(specialty == null) {
            Log.e(LOG_TAG, "Specialty provided was null");
            listSelectionsQuery = this.buildQuery( selectedCategory, null, null);
        } else {
            listSelectionsQuery = buildQuery( selectedCategory, specialty.getSpecialty(), specialty.getSpecialtyType());
        }
        // The query starts with '?', so baseURL must carry no query string of its own; a null
        // category leaves baseURL unchanged.
        String baseURLString = baseURL + listSelectionsQuery;
        ApiClient.getCategories(baseURLString, this);
    }

    public boolean isNoBundlesResponse(JSONObject json) {
        boolean isNoBundles = false;
        // Reads only the top-level Status, not one nested under GetHealthCareServicesRes, and
        // needs an exact Detail match.
        JSONObject jsonStatus = json.optJSONObject("Status");

        if(jsonStatus != null) {
            JSONObject jsonAdditional = jsonStatus.optJSONObject("AdditionalStatus");
            if(jsonAdditional != null) {
                String detail = jsonAdditional.optString("Detail");
                if(detail!= null && detail.equals("No Bundles Found")) {
                    isNoBundles = true;
                }
            }
        }

        return isNoBundles;
    }

    @Override
    public void onSuccess(final JSONObject response) {

        Log.d(LOG_TAG, "onResponse in service bundles CONTROLLER");

        if (response != null) {
            // Checked before the status lookup so an empty bundle list gets its own message
            // instead of a generic failure.
            if (isNoBundlesResponse(response)) {
                listener.onFailureWithSpecificMessage("No cost estimate available at this time");
                return;
            }

            JSONObject getHealthCareServicesResponse = response.optJSONObject("GetHealthCareServicesRes");
            // Prefers the Status nested under GetHealthCareServicesRes and falls back to a
            // top-level Status.
            JSONObject statusObject = null;
            if(getHealthCareServicesResponse != null) {
                statusObject = getHealthCareServicesResponse.optJSONObject("Status");
            } else {
                statusObject = response.optJSONObject("Status");
            }


            if (statusObject != null && isSuccessStatus(statusObject)) {
                ServiceBundlesData bundles = new ServiceBundlesData();
                bundles.parse(response);
                listener.onSuccess(bundles);
            } else {
                // The raw status object goes to the callback, and it is null when no Status was
                // found.
                listener.onFailure(statusObject);
            }
        } else {
            Log.e(LOG_TAG, "Error retrieving data from Aetna.");
            listener.onFailure("Error retrieving data from Aetna.");
        }
    }

    @Override
    public void onError(final String error) {
        Log.d("KIO", "onError in CONTROLLER");
        Log.d(LOG_TAG, "Aetna API Error. ");
        // The error text from ApiClient is not forwarded; the callback gets a fixed message.
        listener.onFailure("Aetna API Error. ");
    }

    /**
     * Builds '?listSelections=' followed by percent-encoded brackets around parenthesised filters,
     * without encoding the values. Example: category "C1", specialty "S", type "T" give
     * ?listSelections=%5b(listFilterCode=C1,listAttributeName=servicebundlecategories)(listFilterCode=S,listAttributeName=specialty)(listFilterCode=T,listAttributeName=specialtytype)%5d.
     */
    private String buildQuery( String selectedCategory, String specialty, String specialtyType){
        String listSelections = "";

        if(selectedCategory == null) {
            Log.e("runDLE", "Selected Category is null and must be provided");
        } else {
            listSelections = "?listSelections=%5b(listFilterCode=" + selectedCategory +",listAttributeName=servicebundlecategories)";
            // An empty specialty is skipped, but specialtyType is checked only for null, so an
            // empty type still adds its filter.
            if(specialty != null && specialty.length() > 0) {
                listSelections += "(listFilterCode=" + specialty + ",listAttributeName=specialty)";
            }
            if(specialtyType != null) {
                listSelections += "(listFilterCode=" + specialtyType + ",listAttributeName=specialtytype)";
            }

            listSelections += "%5d";
        }

        return listSelections;

    }


    // checks whether a status object reports success, logging the failure details otherwise
    public boolean isSuccessStatus(JSONObject status) {
        // Success means StatusCode "200" or "0"; any other value, including the empty string for a
        // missing code, returns false after logging AdditionalStatus when present.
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
