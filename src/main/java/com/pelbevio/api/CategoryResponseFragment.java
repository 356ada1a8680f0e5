/*
 * Turns the response of a category request into a JSONObject for an ApiCallback. When a response
 * object exists, its body is parsed and passed to onSuccess, with null data if parsing fails. When
 * none exists, onError gets the error message as given, which can be null.
 */
package com.pelbevio.api;

import android.util.Log;

import com.dalretec.msso.gui.HttpResponseFragment;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

final class CategoryResponseFragment extends HttpResponseFragment {
	/**
	 * Each onResponse call reaches exactly one of onSuccess or onError on this callback.
	 */
	final ApiCallback callback;
	
	CategoryResponseFragment(ApiCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected void onResponse(long errorCode, int responseCode, String errorMessage, HttpResponse clientReceivedResponse) {
		 JSONObject data = null;
		 
			if(clientReceivedResponse != null) {
		 
			// An error message that comes with a response is only logged, and the body is still
			// parsed.
			if(errorMessage != null && errorMessage.length() > 0) {
                Log.e(ApiClient.TAG, "Error Message recieved from ExampleHealth MAG API: " + errorMessage);	
        	}
			
			String jsonString = toString(clientReceivedResponse, 1024000, true);
			
            try {
				data = new JSONObject(jsonString);
			} catch (JSONException e) {
				Log.e(ApiClient.TAG, "Error parsing JSON for Category data: " + e.getMessage());
			}
		} else {
			if(errorMessage != null && errorMessage.length() > 0) {
            	Log.e(ApiClient.TAG, "No response, Error Message Recieved from ExampleHealth MAG API: " + errorMessage);	
			}
            callback.onError( errorMessage );
            return;
		}
		        
		callback.onSuccess(data);
	}
	
}
