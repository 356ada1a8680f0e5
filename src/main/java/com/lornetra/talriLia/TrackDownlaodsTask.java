/*
 * Reports a one-time download event to two remote tracking endpoints in the background, each
 * guarded by its own boolean flag in the default shared preferences. Each block builds a GET URL
 * from the installation id and sends it. It sets its flag only after a successful response, so a
 * failed request is retried on a later run. The blocks are independent: an error in the first is
 * caught and logged, and the second still runs. The task returns null on every path.
 */
package com.lornetra.talriLia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lornetra.talriLia.common.util.TalriliaHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class TrackDownlaodsTask extends AsyncTask<String, Void, Long> {
    /**
     * Passed with the key below to TalriliaHelper.migrateOldPrefs before the first flag is read.
     */
    private static final String GSDN_ID_FILENAME = "gsdnId";
    private static final String GSDN_ID_KEY = "tracked";
	/**
	 * Flag for the second endpoint; unlike the first, it gets no migration call.
	 */
	private static final String JUMPTAP_ID_KEY = "jumptap_track_status";
	private Context mContext;
 
	public TrackDownlaodsTask(Context context){
		this.mContext = context;
		
	}
 
	@Override
	protected Long doInBackground(String... arg0) {
		try {        	
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Called before getBoolean, so any change it makes to sp is visible to the check that
            // follows.
            TalriliaHelper.migrateOldPrefs(mContext, GSDN_ID_FILENAME, sp, GSDN_ID_KEY);
            boolean isTracked = sp.getBoolean(GSDN_ID_KEY, false);
			if (!isTracked) {
	            //Inform the server that consumer has downloaded a product  
				String url = String.format("http://ads2.greystripe.com/AdBridgeServer/track.htm?did=%s&appid=%s&action=dl", TalriliaHelper.getInstallationId(mContext), "YOUR_GREYSTRIPE_APP_ID");	
		        HttpResponse response;
				HttpGet httpget = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
	
				// Execute HTTP Get Request
				response = client.execute(httpget);
		        // BasicResponseHandler throws HttpResponseException, a ClientProtocolException,
		        // for any status of 300 or above. For example, a 404 is caught by the first catch
		        // and skips the flag write, while a 200 lets the flag be saved.
		        new BasicResponseHandler().handleResponse(response);  
		        SharedPreferences.Editor editor = sp.edit();  
		        editor.putBoolean(GSDN_ID_KEY, true); 
		        // apply updates the in-memory preferences at once and writes to disk
		        // asynchronously.
		        editor.apply();  	        
			}
		} catch (ClientProtocolException e) {
	           Log.w("GREYSTRIPE : " , "ClientProtocolException : " + e.getMessage());
	           e.printStackTrace(); 
	       } catch (IOException e) {
	           Log.w("GREYSTRIPE : " , "IOException : " + e.getMessage());
	           e.printStackTrace(); 
	       } catch(Exception e) {
		       Log.w("GREYSTRIPE : " , "Exception : " + e.getMessage());
		       e.printStackTrace(); 
		   }
		
		
		// Second report with the same steps, its own flag and a fixed app id string in the URL.
		try {
			
         final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                     
         boolean isTracked = sp.getBoolean(JUMPTAP_ID_KEY, false);
			 
			if (!isTracked) {
				String appID = "com.lornetra.talriLia";
	            //Inform the server that consumer has downloaded a product  
				String url = String.format("http://a.jumptap.com/a/conversion?hid=%s&app=%s&event=download", TalriliaHelper.getInstallationId(mContext), appID);	
		        HttpResponse response;
				HttpGet httpget = new HttpGet(url);
				DefaultHttpClient client = new DefaultHttpClient();
	
				// Execute HTTP Get Request
				response = client.execute(httpget);
		        // As above, a non-2xx status throws here and leaves JUMPTAP_ID_KEY false for the
		        // next run.
		        new BasicResponseHandler().handleResponse(response);  
		        SharedPreferences.Editor editor = sp.edit();  
		        editor.putBoolean(JUMPTAP_ID_KEY, true); 
		        editor.apply();  	        
			}
		} catch (ClientProtocolException e) {
	           Log.w("GREYSTRIPE : " , "ClientProtocolException : " + e.getMessage());
	           e.printStackTrace(); 
	       } catch (IOException e) {
	           Log.w("GREYSTRIPE : " , "IOException : " + e.getMessage());
	           e.printStackTrace(); 
	       } catch(Exception e) {
		       Log.w("GREYSTRIPE : " , "Exception : " + e.getMessage());
		       e.printStackTrace(); 
		   }
		// The Long result carries nothing; both outcomes are recorded only in preferences.
		return null;
	} 
}
