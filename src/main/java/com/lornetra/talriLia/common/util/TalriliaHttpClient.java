/*
 * Posts a JSON log payload as a form field using Apache HttpClient and parses the response body as
 * a JSON array of numbers. Before any request, a shared-preference value can short-circuit postLog
 * to return null or to throw. Otherwise postLog builds the request, reads the whole body into a
 * string and passes it to getLongArrayFromJson, whose result it returns.
 */
package com.lornetra.talriLia.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalriliaHttpClient  {

    private static final long   serialVersionUID    = 1767165169292588589L;
    private static final String TAG                 = TalriliaHttpClient.class.getSimpleName();
    private static final int    BUFFER_SIZE         = 1024 * 8;

    /**
     * Returns null for null, blank or unparseable text. Otherwise it returns one slot per element:
     * empty or JSON-null entries stay 0, and the others are trimmed and parsed as int, so [12,
     * null, " 7"] gives {12, 0, 7}.
     */
    private long[] getLongArrayFromJson(String jsonString) {
        long[] longArray = null;
        if ( jsonString != null && jsonString.trim().length() != 0 ) {
            JSONArray jsonArray;

            try {
                jsonArray = new JSONArray(jsonString);
            }
            catch ( JSONException e ) {
                e.printStackTrace();
                return longArray;
            }

            longArray = new long[jsonArray.length()];

            for ( int i = 0; i < jsonArray.length(); i++ ) {
                String sValue = jsonArray.optString(i);

                // optString renders a JSON null as the text "null", which is why that text is
                // checked explicitly.
                if ( !TextUtils.isEmpty(sValue) && !sValue.equals("null") ) {
                    longArray[i] = Integer.parseInt(sValue.trim());
                }
            }

        }
        return longArray;
    }

    public long[] postLog(Context ctx, String url, JSONObject jsonData) throws HttpException, IOException {
        {
            // Preference-controlled behaviour override: skip, simulate a timeout or an HTTP error

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            final String behaviour  = prefs.getString("http_client_behaviour", null);
            // Values are compared case-insensitively; any other non-empty value falls through to a
            // real request.
            if (!TextUtils.isEmpty(behaviour)) {
                if ("nop".equalsIgnoreCase(behaviour)) {
                    return null;
                } else if ("timeout".equalsIgnoreCase(behaviour)) {
                    // ConnectTimeoutException is an IOException, so callers receive it the same
                    // way as a real network failure.
                    throw new ConnectTimeoutException();
                } else if ("http_error".equalsIgnoreCase(behaviour)) {
                    throw new HttpException();
                }
            }
        }

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        long[] logIds = null;
        
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        // The whole payload travels as a single url-encoded form field named data.
        postParameters.add(new BasicNameValuePair("data", jsonData.toString()));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(postParameters));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If the form entity cannot be encoded, the method returns null.
            return logIds;
        }

        HttpResponse response;
        InputStream inputStream  = null;
        
        try {
            // execute HTTP post request

            response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                inputStream = entity.getContent();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), BUFFER_SIZE);
            StringBuffer sbuff = new StringBuffer();
            // Each line is rejoined with "\n"; JSON parsing ignores the added whitespace.
            String line = reader.readLine();

            while (line != null) {
                sbuff.append(line).append("\n");
                line = reader.readLine();
            }

            inputStream.close();

            logIds = getLongArrayFromJson(sbuff.toString());
        }
        catch (ClientProtocolException cpe) {
            // ClientProtocolException extends IOException, so this catch must come before the
            // IOException one; it is printed, and postLog returns null.
            cpe.printStackTrace();
        }
        catch (IOException ioe) {
            // Other I/O failures, timeouts included, reach the caller once the finally block has
            // closed the stream.
            throw ioe;
        }
        finally {
            // The stream may already have been closed above; it is closed again anyway, and a
            // failure here is only printed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return logIds;
    }
}
