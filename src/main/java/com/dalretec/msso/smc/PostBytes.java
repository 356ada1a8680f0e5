/*
 * Background task that POSTs a byte buffer to a URL, tries up to three times, and passes command
 * headers from the response back to Manager. Callers pass three arguments to execute: a URL, a
 * ByteArrayOutputStream or null, and a header map or null. Each attempt sets the caller's headers
 * plus two device identifiers, sends the bytes with a fixed length, logs up to 50000 bytes of the
 * response, then calls Manager.parseHeaders. The Long result is always 1 and does not report
 * success.
 */
package com.dalretec.msso.smc;

import android.os.AsyncTask;
import android.util.Log;

import com.dalretec.msso.smc.knox.DeviceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Convenience class for posting data to a server.
 *
 */
public class PostBytes extends AsyncTask<Object, Integer, Long> {

    protected static String TAG = "SMC PostBytes";

    @Override
    protected Long doInBackground(Object... arg0) {
        URL url = null;
        try {
            // Each argument is read inside its own try, so a missing or wrongly typed one is
            // logged and left null instead of ending the task.
            url = (URL) arg0[0];
        } catch (Exception ex) {
            Log.w(TAG, "doInBack bad url: " + ex);
        }

        byte[] bytes = null;
        // Stays 0 when there are no bytes, so the request declares Content-Length 0 and sends no
        // body.
        int length = 0;
        try {
            if (arg0[1] != null) {
                bytes = ((ByteArrayOutputStream) arg0[1]).toByteArray();
                length = bytes.length;
            }
        } catch (Exception ex) {
            Log.w(TAG, "doInBack bad byte array: " + ex);
        }

        HashMap<String, String> properties = null;
        try {
            if (arg0[2] != null) {
                 properties = (HashMap<String, String>) arg0[2];
            }
        } catch (Exception ex) {
            Log.w(TAG, "doInBack bad request properties: " + ex);
        }

        if (url == null) {
            Log.w(TAG, "uploadBytes Unable to get url");
        } else {
            Log.i(TAG, "uploadBytes posting to " + url);

            HttpURLConnection connection = null;

            boolean ok = false;
            // The loop stops after the first attempt that gets through without an exception. After
            // three failures it just falls through, with no error returned.
            for (int i = 0; !ok && i < 3; i++) {
                if (i > 0) {
                    Log.i(TAG, "uploadBytes TRYING AGAIN, try #" + (i+1));
                }

                BufferedOutputStream os = null;
                BufferedInputStream is = null;
                try {
                    Log.i(TAG, "uploadBytes posting " + length + " to " + url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");

                    Log.i(TAG, "postBytes URL CONNECTION TIMEOUTS CONNECT " + connection.getConnectTimeout() + " READ " + connection.getReadTimeout());
                    // Timeouts are in milliseconds: 4 s to connect and 8 s per read.
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(8000);

                    // add properties
                    if (properties != null) {
                        // Caller headers are set before the identifier headers below, so a caller
                        // value for device-identifier or msso-smc-deviceid is replaced.
                        for (Object key: properties.keySet()) {
                            String value = properties.get(key);
                            connection.setRequestProperty((String) key, value);
                            Log.i(TAG, "uploadBytes  adding header " + key + " = " + value);
                        }
                    }

                    // identify the device and client
                    connection.setRequestProperty("device-identifier", Manager.getInstance().getMssoDeviceId(false));
                    connection.setRequestProperty("msso-smc-deviceid", DeviceManager.getInstance().getSmcDeviceId(false));

                    connection.setRequestProperty("Content-Length", Integer.toString(length));
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    // Fixed-length streaming sends the body unbuffered and requires exactly length
                    // bytes to be written; length always equals bytes.length here.
                    connection.setFixedLengthStreamingMode(length);

                    // write the bytes
                    if (bytes != null) {
                        os = new BufferedOutputStream(connection.getOutputStream());
                        os.write(bytes);
                        os.flush();
                    }
                    Log.i(TAG, "uploadBytes wrote bytes, starting to read response");

                    // get the response, if any
                    is = new BufferedInputStream(connection.getInputStream());

                    // log the response
                    int MAX_REPSONSE_SIZE = 50000;
                    byte responseBytes[] = new byte[MAX_REPSONSE_SIZE];
                    int len = 0;
                    int totalBytes = 0;
                    // Reads until end of stream or until the 50000-byte buffer is full. Any bytes
                    // beyond that are left unread.
                    while (len >= 0 && totalBytes < responseBytes.length) {
                        len = is.read(responseBytes, totalBytes, responseBytes.length - totalBytes);
                        if (len > 0) {
                            totalBytes += len;
                        }
                        Log.d(TAG, "Got " + len + " more, total " + totalBytes + " bytes");
                    }
                    String s = new String(responseBytes, 0, totalBytes, "UTF-8");
                    if (s != null && s.length() > 0) {
                        // Two passes shrink runs of up to four spaces to one space: four spaces
                        // become two, then one. Removing CR and LF keeps the logged response on
                        // one line.
                        s = s.replaceAll("  ", " ");
                        s = s.replaceAll("  ", " ");
                        s = s.replaceAll("\n", "");
                        s = s.replaceAll("\r", "");
                        Log.i(TAG, "uploadBytes, response " + s);
                    }
                    ok = true;

                    // parse any response headers:
                    Manager.getInstance().parseHeaders(connection.getHeaderFields());
                    ok = true;
                } catch (Exception ex) {
                    Log.w(TAG, "uploadBytes posting to " + url + " Exception: ", ex);
                } finally {
                    // Close errors are ignored so they cannot turn a completed attempt into a
                    // failure.
                    try {
                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                    } catch (Exception ex2) {
                        // do nothing
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception ex2) {
                        // do nothing
                    }
                }
            }
        }
        return 1L;
    }
}
