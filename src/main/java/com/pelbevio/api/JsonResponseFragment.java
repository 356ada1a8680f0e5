/*
 * Handles the response to ApiClient.getJson and picks one of three outcomes. Any received response
 * goes to onSuccess, with null data if the body is not JSON. A missing response with code 401
 * becomes onError("401"), and anything else becomes onError with a fixed user-facing message.
 */
package com.pelbevio.api;

import android.util.Log;

import com.dalretec.msso.gui.HttpResponseFragment;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonResponseFragment extends HttpResponseFragment {
	final ApiCallback callback;
	
	JsonResponseFragment(ApiCallback callback) {
		this.callback = callback;
	}
	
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
				Log.e(ApiClient.TAG, "Error parsing JSON for Members data: " + e.getMessage());
			}
			callback.onSuccess(data);
		} else if ( responseCode == 401 ) {
			String response = new String( "401" );
			callback.onError( response );
		} else if(clientReceivedResponse == null && errorMessage != null && errorMessage.length() > 0) {
            Log.e(ApiClient.TAG, "No response, Error Message Recieved from ExampleHealth MAG API: " + errorMessage);
            callback.onError( "Error contacting ExampleHealth, please try again later." );
			} else {
            callback.onError( "Error contacting ExampleHealth, please try again later." );
			}
	}
	
}
