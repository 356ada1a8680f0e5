package com.lornetra.talriLia;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.lornetra.talriLia.common.NonDbConstants;
import com.ixtanix.sdk.Sdk;
import com.ixtanix.sdk.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Drives device registration with the SDK as a chain of asynchronous steps: init, a registration
 * payload, a log-config request, then a log upload. Each step is started from the callback of the
 * step before it.
 */
public class InAuthHelper {

	
	interface sendObjectCallback {
	    void onSendComplete(Map<String, Object> responseData);
	}
	interface initCallback {
	    void onInitComplete(String response);
	}
	
	/**
	 * Both listeners are static, so a later call to registerThisDeviceInDashboardNew replaces the
	 * callbacks used by any chain already in flight.
	 */
	static initCallback listenerInit;
	static sendObjectCallback listener;

	private final static String TAG = InAuthHelper.class.getName();
	
	
	private sendObjectCallback getCompleteListener() {
		return listener;
	}

	private void setCompleteListener(sendObjectCallback completelistener) {
		InAuthHelper.listener = completelistener;
	}
	
	private initCallback getCompleteInitListener() {
		return listenerInit;
	}

	private void setCompleteInitListener(initCallback completelistener) {
		InAuthHelper.listenerInit = completelistener;
	}
	static void registerThisDeviceInDashboard(Context context, Application appication) {
		// This function will start the real work in the SDK.  The init call starts some
    	// background activity. Once that completes, the listenerInit function is called,
    	// at which time we can make calls to SendObject.
        Log.d("MARK","register 1");
    	byte[] serverKeysMessageBytes = null;
    	// Seeded with a fixed value, so every run of this method produces the same appID.
    	Random appidr = new Random(99999L);
    	String appID = "appID" + appidr.nextInt();
    	

        // Returns an empty string if the asset cannot be opened. The File then points nowhere, and
        // the read below fails into the catch.
        String sandbox_file_path = assetToSandboxDirectory("server_keys_message_hosted.json",context);
        File ServerKeysMessageFile = new File(sandbox_file_path);

        try {
             // If this throws, serverKeysMessageBytes stays null and is still passed to
             // initialize.
             serverKeysMessageBytes = Utils.readFileBytes(ServerKeysMessageFile);
        } catch (Exception e) {
             Log.e("ServerKeysMessage", "ERROR reading bytes");
        }
        
    	
        sendObjectCallback completeListener;
        // This listener and the init listener below are stored in the static fields before
        // initialize runs, because initialize and sendObject read only those fields.
        completeListener = new sendObjectCallback() {
            public void onSendComplete(Map<String, Object> responseData) {
            	Log.d("MARK","register 2");
                List<String> logsList = new ArrayList<>();
                byte[] opaqueObjectToSend = null;

                // The first server reply carries both "root" and "malware". It is answered by
                // asking for the "LOG_CONFIG" list.
                if ((responseData.containsKey("root")) && (responseData.containsKey("malware"))) {
                	Log.d("MARK","register 3");
                	logsList = new ArrayList<String>();
                	logsList.add("LOG_CONFIG");
                    // use the response data to create the logs payload, then send the logs paylaod to the server to crate the configuration
                    try {
                        opaqueObjectToSend = Sdk.getInstance().createRequest(logsList);
                    } catch (Exception e) {
                        Log.e("generateListRequestPayload Exception", "" +  e.getMessage() );
                    }
                    if (opaqueObjectToSend != null) {
                    	Log.d("MARK","register 4");
                        sendObject (opaqueObjectToSend, NonDbConstants.InAuth.getInAuthUrl());
                    }
                } 

                // The second reply carries "LOG_CONFIG". Its list is used to build the final log
                // payload.
                if (responseData.containsKey("LOG_CONFIG")) {
                	Log.d("MARK","register 5");
                	logsList = (List<String>)responseData.get("LOG_CONFIG");
                	opaqueObjectToSend = null;
                    try {
                    	Log.d("MARK","register 6");
                        // A fresh Random with the same seed returns the same first value on every
                        // call, so every transaction ID here is identical.
                        String transactionID = "demoTID" + new Random(999999L).nextInt();
                        opaqueObjectToSend = Sdk.getInstance().createLogPayload(logsList,null,transactionID);
                        Log.d("TransactionID", "" + transactionID);
                    } catch (Exception e) {
                        Log.e("inauthrot",  "generateLogPayload Exception" + e.getMessage());
                    }
                    Log.d("MARK","register 7");
                    Log.e("Sending Log", "Aggregate Log");
                    // use the logs to create final payload to send to server for the log upload and final collection of logs
                    if (opaqueObjectToSend != null) {
                    	Log.d("MARK","register 8");
                        sendObject (opaqueObjectToSend, NonDbConstants.InAuth.getInAuthUrl());
                    }
                } 
                
            } //end OnSendComplete
        };
        
        initCallback completeInitListener;
        completeInitListener = new initCallback() {
            public void onInitComplete(String response) {
            	Log.d("MARK","register 9");
            	byte[] opaqueObjectToSend = null;
            	try {
            		 opaqueObjectToSend = Sdk.getInstance().createConfigRequest();
            	 } catch (Exception e) {
                     Log.e("generateRegistrationPayload Exception",  "" + e.getMessage());
                 }
                 if (opaqueObjectToSend != null) {
                	 Log.d("MARK","register 10");
                	 // Call the SendObject function. Use the callback for information sent back from the server (the configuration information)
                     sendObject (opaqueObjectToSend, NonDbConstants.InAuth.getInAuthUrl());
                    
                 }
                                      	
			}
         };

        // Call init. Use a call back for the asynch stuff (initialize the SDK). the callback will start the actual work. Init does not need to be called on a per function basis,
        // it just needs to be called once.
        listener = completeListener;
        listenerInit = completeInitListener;
    	initialize(appication, "YOUR_ACCOUNT_GUID",  serverKeysMessageBytes, appID);

    }
	
	
	 static void registerThisDeviceInDashboardNew(Context context, Application appication) {
			// This function will start the real work in the SDK.  The init call starts some
	    	// background activity. Once that completes, the listenerInit function is called,
	    	// at which time we can make calls to SendObject.
	        Log.d("MARK","register 1");
	    	byte[] serverKeysMessageBytes = null;
	    	Random appidr = new Random(99999L);
	    	String appID = "appID" + appidr.nextInt();
	    	

	        String sandbox_file_path = assetToSandboxDirectory("server_keys_message_hosted.json",context);
	        File ServerKeysMessageFile = new File(sandbox_file_path);

	        try {
	             serverKeysMessageBytes = Utils.readFileBytes(ServerKeysMessageFile);
	        } catch (Exception e) {
	             Log.e("ServerKeysMessage", "ERROR reading bytes");
	        }
	        
	    	
	        
	        // Here the listeners are stored in the static fields before initialize runs. That
	        // ordering matters because the worker thread calls listenerInit as soon as init
	        // returns.
	        listener = new sendObjectCallback() {
	            public void onSendComplete(Map<String, Object> responseData) {
	            	Log.d("MARK","register 2");
	                List<String> logsList = new ArrayList<String>();
	                byte[] opaqueObjectToSend = null;

	                if ((responseData.containsKey("root")) && (responseData.containsKey("malware"))) {
	                	Log.d("MARK","register 3");
	                	logsList = new ArrayList<String>();
	                	logsList.add("LOG_CONFIG");
	                    // use the response data to create the logs payload, then send the logs paylaod to the server to crate the configuration
	                    try {
	                        opaqueObjectToSend = Sdk.getInstance().createRequest(logsList);
	                    } catch (Exception e) {
	                        Log.e("generateListRequestPayload Exception", "" +  e.getMessage() );
	                    }
	                    if (opaqueObjectToSend != null) {
	                    	Log.d("MARK","register 4");
	                        sendObject (opaqueObjectToSend, NonDbConstants.InAuth.getInAuthUrl());
	                    }
	                } 

	                if (responseData.containsKey("LOG_CONFIG")) {
	                	Log.d("MARK","register 5");
	                	logsList = (List<String>)responseData.get("LOG_CONFIG");
	                	// The list comes from the server response and is modified in place. add
	                	// throws if that list is immutable, and the exception is not caught here.
	                	logsList.add("device_info_logs"); 
	                	opaqueObjectToSend = null;
	                    try {
	                    	Log.d("MARK","register 6");
	                        // A random UUID gives each log upload its own transaction ID.
	                        String transactionID = "demoTID" + UUID.randomUUID().toString();
	                        Log.d("MARK", "gen pay load");
	                        opaqueObjectToSend = Sdk.getInstance().createLogPayload(logsList,null,transactionID);
	                        Log.d("TransactionID", "" + transactionID);
	                        Log.d("MARK", "gen pay load complete");
	                    } catch (Exception e) {
	                        Log.e("MARK",  "generateLogPayload Exception" + e.getMessage());
	                    }
	                    Log.d("MARK","register 7");
	                    Log.e("Sending Log", "Aggregate Log");
	                    // use the logs to create final payload to send to server for the log upload and final collection of logs
	                    if (opaqueObjectToSend != null) {
	                    	Log.d("MARK","register 8");
	                        sendObject (opaqueObjectToSend, NonDbConstants.InAuth.getInAuthUrl());
	                    }
	                } 
	                
	            } //end OnSendComplete
	        };
	        
	        
	        
	        listenerInit = new initCallback() {
	            public void onInitComplete(String response) {
	            	Log.d("MARK","register 9");
	            	byte[] opaqueObjectToSend = null;
	            	try {
	            		 opaqueObjectToSend = Sdk.getInstance().createConfigRequest();
	            	 } catch (Exception e) {
	                     Log.e("inauthrot",  "generateRegistrationPayload Exception" + e.getMessage());
	                 }
	                 if (opaqueObjectToSend != null) {
	                	 Log.d("MARK","register 10");
	                	 // Call the SendObject function. Use the callback for information sent back from the server (the configuration information)
	                     sendObject (opaqueObjectToSend, NonDbConstants.InAuth.getInAuthUrl());
	                    
	                 }
	                                      	
				}
	         };

	        // Call init. Use a call back for the asynch stuff (initialize the SDK). the callback will start the actual work. Init does not need to be called on a per function basis,
	        // it just needs to be called once.
	    	initialize(appication,  NonDbConstants.InAuth.getAccountKey(),  serverKeysMessageBytes, appID);

	    }
	 
	 
	 
	
	// This function initializes the SDK on a background thread. Once the SDK
	// reports success (or fails), listenerInit is called to continue the registration.

    public static void initialize(final Application application, final String accountGUID,
   		 final byte[] serverKeysMessageBytes, final String appID) {
    	
    	
        // A new pool is created on every call and never shut down. Each call runs on its own
        // thread.
        ExecutorService executor = Executors.newCachedThreadPool();
        Runnable worker = new Runnable()
        {
            @Override
            public void run()
            {
                // Prepares a Looper on the worker thread, so SDK code that creates Handlers there
                // does not fail.
                Looper.prepare();

                try {
                	Log.d("MARK","register 11");
                	String response = Sdk.getInstance().init(application, accountGUID, serverKeysMessageBytes, appID);
                	// Any result other than "SUCCESS" that does not throw ends the chain silently,
                	// with no callback. Only an exception reports "ERROR", and the init listener
                	// ignores the value and tries to build a payload anyway.
                	if ("SUCCESS".equals(response)) {
                		listenerInit.onInitComplete(response);
                    } // This calls the next step in callback hell - in this case, the registration process
                    
				} catch (Exception e) {
					Log.e("init Exception", "" + e.getMessage() );
			    	listenerInit.onInitComplete("ERROR");
				}
                                 
            }
        };

        executor.execute(worker);
    }

   

    /**
     * Posts the payload as a multipart field named "payload" with content type application/gzip.
     * Any 200 reply with a body is decoded and passed to the static listener, which may trigger
     * the next send.
     */
    public static void sendObject(final byte[] opaqueObjectToSend, final String serverURL) {
    	Log.d("MARK","register 12");
        ExecutorService executor = Executors.newCachedThreadPool();
        executor.execute(new Runnable() {
            public void run()
            {
                Looper.prepare();

                try {
                    DefaultHttpClient client = new DefaultHttpClient();

                    client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                    HttpPost post = new HttpPost(serverURL);
                    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    ByteArrayBody body = new ByteArrayBody(opaqueObjectToSend, "application/gzip");
                    entity.addPart("payload", body);
                    post.setEntity(entity);
                    try
                    {
                        HttpResponse response = client.execute(post);
                        // Only a 200 response is inspected. Other status codes just have their
                        // content consumed.
                        switch (response.getStatusLine().getStatusCode())
                        {
                            case 200 :
                            	Log.d("MARK","register 13");
                                Log.d("Server Output", "200");

                                // Inspect the response
                                byte[] responseBytes = Utils.readAllBytes(response.getEntity().getContent());
                                
                                if(responseBytes != null) {
                                	// Decode the response into a map of the objects the server sent back
                                	// and hand it to the listener.
                                		Map<String, Object> responseData = Sdk.getInstance().parseOpaqueObject(responseBytes);
                                		Log.d("Object(s) received", responseData.toString());
                                    	listener.onSendComplete(responseData);                                
                            	}
                            // The 200 case falls through into the empty default, then on to
                            // consume the content.
                            default :
                        }
                        // Throws a NullPointerException on a response with no entity. That
                        // exception is caught by the Exception handler below.
                        response.getEntity().consumeContent();
                    }
                    catch (ClientProtocolException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }catch (Throwable e) {throw e;}
            }
        });
    }

    // This code will copy a file from the APK to the local data storage directory.
    // The filename parameter is the name of the file located in the assets folder in
    // the project.
    private static String assetToSandboxDirectory(String filename,Context context) {
    	// An empty string is returned when the asset cannot be opened or copied.
    	String returnValue = "";
        String filesDir = context.getFilesDir().toString();
        
        try {
            InputStream instream = context.getAssets().open(filename);
            String outfilename = filesDir + "/" + filename;
            returnValue = InAuthCopyFile(instream, outfilename);
        } catch (IOException e) {
            Log.e("Asset Missing", "Wrong filename/file missing");
            Log.e("IOException",e.toString());
        }
		return returnValue;
	}

    // This function copies the input stream to the given file path. First, we check
    // to see if the file exists. If it does, delete and recreate it, so the copy
    // is always fresh. The copying itself is done by InAuthCopyInputStreamToFile.
	private static String InAuthCopyFile(InputStream in, final String outputFilestring) {
        try {
            File outputFile = new File(outputFilestring);
            // Deleting and recreating the file means the copy never appends to stale content from
            // an earlier run.
            if (outputFile.exists()) {
                outputFile.delete();
                outputFile.createNewFile();
                }
			InAuthAssetManager.InAuthCopyInputStreamToFile(in, outputFile);
        } catch (IOException e) {
            Log.e("IOException",e.toString());
        }
        
        // The path is returned even if the copy failed, so callers cannot tell a failed copy from
        // a good one.
        return outputFilestring;
        
	}
}
