/*
 * Sends SMC results to a server as HTTP POSTs through MobileSso and reports the outcome to a
 * replaceable callback. processKnoxApp() builds the POST from a URL, a ByteArrayOutputStream body
 * and a HashMap of headers, adds the device-id headers, and passes it to processRequest() with
 * resultReceiverDefault. The receiver checks the result code, the request ID and the fetched
 * response. On HTTP 200 it hands the response headers to Manager. Every outcome ends at
 * onResponse(), which forwards it to the current ResponseHandler.
 */
package com.dalretec.msso.smc;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.dalretec.msso.MobileSso;
import com.dalretec.msso.MobileSsoFactory;
import com.dalretec.msso.io.IoUtils;
import com.dalretec.msso.service.MssoClient;
import com.dalretec.msso.smc.knox.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Class which provides the singleton instance of the Knox App from which all client communication is performed.
 */
public class KnoxApp {
    protected static String TAG = "SMC KnoxApp";

    /**
     * Eager singleton; the private constructor makes getInstance() the only way to get one.
     */
    private static KnoxApp knoxApp = new KnoxApp();

    private MobileSso mobileSso;

    /**
     * Receives every outcome through onResponse(); replaceable with registerResponseHandler(), and
     * null silences it.
     */
    private ResponseHandler responseHandler = null;

    private KnoxApp() {
        mobileSso = MobileSsoFactory.getInstance();

        responseHandler = new ResponseHandler() {
            @Override
            public void onResponse(long requestId, int resultCode, String errorMessage, HttpResponse response) {
                // The success path passes "Success" in this slot, so the default handler shows a
                // toast for successful posts too.
                if (errorMessage != null) {
                    Activity mainActivity = Manager.getInstance().getMainActivity();
                    if (mainActivity != null) {
                        Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
    }

    /**
     * Replaces the default toast handler; passing null turns the callbacks off.
     */
    public void registerResponseHandler(ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public static KnoxApp getInstance()
    {
        return knoxApp;
    }

    public void processKnoxApp(String url, Object data, Object headers)
    {
        // A null URL sends nothing; a URL that fails URI parsing is logged and dropped.
        if (url != null) {
            URI uri = null;
            HttpUriRequest httpRequest = null;
            try {
                uri = new URI(url);
                httpRequest = getPostRequest(uri, data, headers);
            } catch (Exception ex) {
                Log.e(TAG, "Invalid Request", ex);
                return;
            }
            mobileSso.processRequest(httpRequest, resultReceiverDefault);
        }
    }

    /**
     * data is used as the body only if it is a ByteArrayOutputStream, and headers only if it is a
     * HashMap; the cast does not check the key and value types. Without a body the POST is sent
     * with a null entity.
     */
    private HttpUriRequest getPostRequest(URI uri, Object data, Object headers) {
        HttpUriRequest request = null;

        try {
            boolean containsContentTypeHeader = false;
            HttpPost post = new HttpPost(uri);
            HttpEntity requestEntity = null;

            if (data != null) {
                byte[] dataBytes = null;
                try {
                    dataBytes = ((ByteArrayOutputStream) data).toByteArray();
                    requestEntity = new ByteArrayEntity(dataBytes);
                } catch (Exception ex) {
                    Log.w(TAG, "doInBack bad byte array: " + ex);
                    requestEntity = null;
                }
            }

            HashMap<String, String> headerMap = null;
            if (headers != null) {
                try {
                    headerMap = (HashMap<String, String>) headers;
                } catch (Exception ex) {
                    Log.w(TAG, "doInBack bad request properties: " + ex);
                    headerMap = null;
                }
            }

            if (headerMap != null) {
                for (String key : headerMap.keySet()) {
                    post.addHeader(key, headerMap.get(key));
                    // Compared in lower case, so "Content-Type" and "content-type" both stop the
                    // default header from being added.
                    if (key.toLowerCase().equals("content-type")) {
                        containsContentTypeHeader = true;
                    }
                }
            }

            if (!containsContentTypeHeader) {
                post.addHeader("Content-Type", "application/json");
            }

            // add device-id headers
            post.addHeader("device-id", Manager.getInstance().getMssoDeviceId(false));
            // device-id and msso-deviceid carry the same value and are added after the caller's
            // headers.
            post.addHeader("msso-deviceid", Manager.getInstance().getMssoDeviceId(false));
            post.addHeader("msso-smc-deviceid", DeviceManager.getInstance().getSmcDeviceId(false));
            post.setEntity(requestEntity);

            post.setURI(uri);
            request = post;
        } catch (Exception ex) {
            Log.w(TAG, " Exception: ", ex);
        }
        return request;
    }

    public final ResultReceiver resultReceiverDefault = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            // Checks run in order: a nonzero result code, then a request ID of 0 or -1, then a
            // missing response, then the HTTP status. The first failing check reports and returns.
            long requestId = data.getLong("com.dalretec.msso.service.result.requestId");
            HttpResponse response = null;

            if (resultCode != 0) {
                String errorMessage = data.getString("com.dalretec.msso.service.result.errorMessage");
                if (errorMessage == null) {
                    errorMessage = "Response failed";
                }
                Log.e(TAG, errorMessage);
                onResponse(requestId, resultCode, errorMessage, response);
                return;
            }

            if ((requestId == -1) || (requestId == 0)) {
                Log.e(TAG, "Received result included an invalid request ID");
                onResponse(requestId, resultCode, "Received result included an invalid request ID", response);
                return;
            }

            // A null response is reported as a canceled request.
            response = MssoClient.takeResponse(requestId);
            if (response == null) {
                Log.e(TAG, "Request was canceled");
                onResponse(requestId, resultCode, "Request was canceled", response);
                return;
            }

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Map<String, List<String>> allheaders = new HashMap<String, List<String>>();
                List<String> headerData = null;
                // Groups repeated header names into one list. Example: two Set-Cookie headers end
                // up as one key with two values.
                for (Header header: response.getAllHeaders()) {
                    String key = header.getName();
                    if (headerData != null && allheaders.containsKey(key)) {
                        headerData = allheaders.get(key);
                        headerData.add(header.getValue());
                    } else {
                        headerData = new ArrayList<String>();
                        headerData.add(header.getValue());
                        allheaders.put(key, headerData);
                    }
                }
                Manager.getInstance().parseHeaders(allheaders);
                // "Success" is passed in the errorMessage slot, together with the response.
                onResponse(requestId, resultCode, "Success", response);
            } else {
                try {
                    Log.e(TAG, "Receive failed response from Server: " + response.getStatusLine().getStatusCode());
                    String errorMessage = "Error posting SMC results to server: " + response.getStatusLine().getStatusCode();
                    // Reads at most 10000000 bytes of the error body and passes it as the error
                    // message. A failure while reading reports the status code instead.
                    String responseStr = new String(IoUtils.slurpStream(response.getEntity().getContent(), 10000000));
                    // The server's body text becomes the message, and no response object is passed
                    // along.
                    onResponse(requestId, resultCode, responseStr, null);
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to read failed response body", ex);
                    onResponse(requestId, resultCode, "Error posting SMC results to server: " + response.getStatusLine().getStatusCode(), null);
                }
            }
        }
    };

    /**
     * Forwards only when a handler is set; with null the outcome is dropped.
     */
    protected void onResponse(long requestId, int resultCode, String errorMessage, HttpResponse response) {
        if (responseHandler != null) {
            responseHandler.onResponse(requestId, resultCode, errorMessage, response);
        }
    }

    /**
     * errorMessage carries the outcome text, "Success" on HTTP 200; response is non-null only on
     * success.
     */
    public interface ResponseHandler {
        void onResponse(long requestId, int resultCode, String errorMessage, HttpResponse response);
    }
}
