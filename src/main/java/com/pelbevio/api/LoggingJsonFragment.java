/*
 * Handles the response to ApiClient.getJsonLogged and parses only bodies whose status is exactly
 * 200. Whenever a response object exists, onSuccess runs, so callers see null data rather than an
 * error for server-side failures. A missing response goes to onError with a fixed message.
 */
package com.pelbevio.api;

import android.util.Log;

import com.dalretec.msso.gui.HttpResponseFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

final class LoggingJsonFragment extends HttpResponseFragment {
	final ApiCallback callback;
	
	LoggingJsonFragment(ApiCallback callback) {
		this.callback = callback;
	}
	
	// Non-200 responses are logged with their body and passed on as null data.
	@Override
	protected void onResponse(long errorCode, int responseCode, String errorMessage, HttpResponse clientReceivedResponse) {
		 JSONObject data = null;
		 
			if(clientReceivedResponse != null) {
			if(errorMessage != null && errorMessage.length() > 0) {
                Log.e(ApiClient.TAG, "Error Message recieved from ExampleHealth MAG API: " + errorMessage);	
        	}
			
			// isSuccessful accepts only 200, so a 201 or 204 response skips parsing and ends as
			// onSuccess(null).
			if(ApiClient.isSuccessful(clientReceivedResponse)) {
			
				String jsonString = toString(clientReceivedResponse, 1024000, true);
				
	            try {
					data = new JSONObject(jsonString);
				} catch (JSONException e) {
					Log.e(ApiClient.TAG, "Error parsing JSON for Members data: " + e.getMessage());
				}
	            } else {
	            	HttpEntity httpEntity = clientReceivedResponse.getEntity();
	                ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                // The body is copied in 1024-byte chunks until read returns -1 at end of
	                // stream, then converted with the platform default charset for the log line.
	                byte b[] = new byte[1024];
	                try {
	                    InputStream is = null;
	                    is = httpEntity.getContent();
	                    int n = 0;
	                    while ((n = is.read(b)) != -1) {
	                        bos.write(b, 0, n);
	                    }
	                    bos.flush();
	                    Log.i("mVeceDebug", "The response text is: " + bos.toString());
	                } catch (IOException e) {
	                    Log.e(ApiClient.TAG, "IO Error loggin http response."  + e.getMessage());
	                }
	            }	            
		} else {
			if(errorMessage != null && errorMessage.length() > 0) {
            	Log.e(ApiClient.TAG, "No response, Error Message Recieved from ExampleHealth MAG API: " + errorMessage);	
			}
            callback.onError( "Error contacting ExampleHealth, please try again later." );
            return;
		}
		        
		callback.onSuccess(data);
	}
	
}
