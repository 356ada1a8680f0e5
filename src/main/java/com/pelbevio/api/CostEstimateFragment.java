/*
 * Parses the response to a cost-estimate POST and reports to an ApiCallback, treating more cases
 * as errors than the other handlers. onSuccess is reached only when a response exists, it carries
 * no error message, and its body parses as JSON.
 */
package com.pelbevio.api;

import android.util.Log;

import com.dalretec.msso.gui.HttpResponseFragment;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

final class CostEstimateFragment extends HttpResponseFragment {
	final ApiCallback callback;
	
	CostEstimateFragment(ApiCallback callback) {
		this.callback = callback;
	}
		@Override
		protected void onResponse(long errorCode, int responseCode, String errorMessage, HttpResponse clientReceivedResponse) {
			 JSONObject data = null;
			 
				if(clientReceivedResponse != null) {
				if(errorMessage != null && errorMessage.length() > 0) {
	                Log.e(ApiClient.TAG, "Error Message recieved from ExampleHealth MAG API: " + errorMessage);	
	                // Execution stops after this call, so the callback does not also get onSuccess
	                // for the same response.
	                callback.onError(errorMessage); 
	                return;
	        	}
			
			String jsonString = toString(clientReceivedResponse, 1024000, true);
			
            try {
				data = new JSONObject(jsonString);
			} catch (JSONException e) {
				Log.e(ApiClient.TAG, "Error parsing JSON for CostEstimate data: " + e.getMessage());
                // A body that is not valid JSON goes to onError with a fixed message, rather than
                // to onSuccess with null data.
                callback.onError( "Error parsing JSON for CostEstimate data" );
                return;
			}
            } else {
				if(errorMessage != null && errorMessage.length() > 0) {
                	Log.e(ApiClient.TAG, "No response, Error Message Recieved from ExampleHealth MAG API: " + errorMessage);	
				}
                // With no response, the error message is forwarded as is, so onError can receive
                // null when the SSO layer supplied none.
                callback.onError( errorMessage );
        		return;	
            } 
			
			callback.onSuccess(data);
		}
}
