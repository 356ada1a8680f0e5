/*
 * Handles category responses for ApiClient.getCategoriesQuietly without ever calling onError. A
 * received response is parsed and handed to onSuccess, as null if the body is not JSON. A missing
 * response with an error message gives onSuccess(null).
 */
package com.pelbevio.api;

import android.util.Log;

import com.dalretec.msso.gui.HttpResponseFragment;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

final class QuietCategoryFragment extends HttpResponseFragment {
	final ApiCallback callback;
	
	QuietCategoryFragment(ApiCallback callback) {
		this.callback = callback;
	}
	
	// Errors without a response are logged, and null is delivered to onSuccess.
	@Override
	protected void onResponse(long errorCode, int responseCode, String errorMessage, HttpResponse clientReceivedResponse) {
		 JSONObject data = null;
		 
			if(clientReceivedResponse != null) {
		 
			if(errorMessage != null && errorMessage.length() > 0) {
                Log.e(ApiClient.TAG, "Error Message recieved from ExampleHealth MAG API: " + errorMessage);	
        	}
			
			String jsonString = toString(clientReceivedResponse, 1024000, true);
			
            try {
				data = new JSONObject(jsonString);
			} catch (JSONException e) {
				Log.e(ApiClient.TAG, "Error parsing JSON for Category data: " + e.getMessage());
			}
			callback.onSuccess(data);
		} else if(clientReceivedResponse == null && errorMessage != null && errorMessage.length() > 0) {
            Log.e(ApiClient.TAG, "No response, Error Message Recieved from ExampleHealth MAG API: " + errorMessage);	
            callback.onSuccess(null);
		}
	}	
}
