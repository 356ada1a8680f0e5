package com.dalretec.msso.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.dalretec.msso.io.Charsets;
import com.dalretec.msso.io.IoUtils;
import com.dalretec.msso.service.MssoClient;
import com.dalretec.msso.smc.Manager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * An abstract Fragment that can register an UI-thread handler for {@link com.dalretec.msso.service.MssoClient}
 * requests.
 */
public abstract class HttpResponseFragment extends Fragment {
    private static final String TAG = HttpResponseFragment.class.getName();

    /**
     * The Handler is created on the thread that constructs this fragment, so onReceiveResult, and
     * therefore onResponse, runs on that thread's looper.
     */
    private final ResultReceiver resultReceiver = new ResultReceiver( new Handler() ) {
        @Override
        protected void onReceiveResult( final int resultCode, final Bundle data ) {
            // Both 0 and -1 are rejected below as invalid IDs, so a missing requestId extra (read
            // back as 0) is reported as an error, never looked up.
            final long requestId = data.getLong( "com.dalretec.msso.service.result.requestId" );
            // A nonzero result code is passed through unchanged as the status, with a placeholder
            // message when the sender supplied none.
            if ( resultCode != 0 ) {
                String message = data.getString( "com.dalretec.msso.service.result.errorMessage" );
                if ( message == null ) message = "<Unknown error>";
                onResponse( requestId, resultCode, message, null );
            } else if ( requestId == -1 || requestId == 0 ) {
                onResponse( requestId, 1, "Received result included an invalid request ID", null );
            } else {
                // The response is claimed from MssoClient by ID; a null result here means nothing
                // is waiting for this ID, which is reported as a cancellation with status 1.
                final HttpResponse response = MssoClient.takeResponse( requestId );
                if ( response == null ) {
                    onResponse( requestId, 1, "Request was canceled", null );
                } else {
                    // a gateway reply may carry device commands in its headers
                    if ( response.getStatusLine().getStatusCode() == 200 ) {
                        final Map<String, List<String>> headers = new HashMap<String, List<String>>();
                        for ( final Header header : response.getAllHeaders() ) {
                            if ( !headers.containsKey( header.getName() ) ) headers.put( header.getName(), new ArrayList<String>() );
                            headers.get( header.getName() ).add( header.getValue() );
                        }
                        Manager.getInstance().parseHeaders( headers );
                    }
                    onResponse( requestId, resultCode, null, response );
                }
            }
        }
    };

    /**
     * Final so subclasses cannot skip the retain-instance setting.
     */
    @Override
    public final void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Retaining the instance keeps this fragment, and with it the same ResultReceiver, alive
        // across configuration changes, so results for requests already sent still reach
        // onResponse.
        setRetainInstance( true );
    }

    /**
     * @return the <code>ResultReceiver</code> that delivers <code>MssoClient</code> results to
     *         {@link #onResponse} on the UI thread.
     */
    public final ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    /**
     * Called back by this <code>HttpResponseFragment</code> to handle the result of a <code>MssoClient</code>
     * request dispatched from this <code>HttpResponseFragment</code>.
     *
     * @param requestId the ID of the request as returned by the <code>MssoClient</code>.  The ID can be used
     *                  to correlate a request to this response.
     * @param status zero on success; otherwise a nonzero code indicating an error or cancellation.
     * @param errorMessage an error message when the status is nonzero; otherwise {@code null}.
     * @param response an <code>HttpResponse</code> containing the response to this request.  This value is
     *                 {@code null} if the request was canceled or some other error occurred while obtaining the
     *                 response.
     */
    protected abstract void onResponse( long requestId, int status, String errorMessage, HttpResponse response );

    /**
     * Determines whether or not the specified HTTP response status is considered "successful" by default.  The default
     * implementation considers only status code 200 as a success.
     *
     * @param code the status code to test.
     * @return {@code true} if the specified status code indicates success; {@code false} otherwise.
     */
    protected boolean isSuccessfulStatus( final int code ) {
        return code == 200;
    }

    /**
     * Gets the Charset used to decode the HTTP entity body.
     * @param entity the entity whose body bytes are being decoded.
     * @return the Charset to use.  The default implementation always returns Charsets.UTF8.
     */
    protected Charset getCharset( final HttpEntity entity ) {
        return Charsets.UTF8;
    }

    /**
     * Responsible for determining whether the response is a success and, if so, translating the entity bytes
     * to a string of the {@link Charset} returned by {@link #getCharset}.
     *
     * @param maxReadBytes maximum number of bytes to read.
     * @param acceptAnyStatus if {@code true}, ignore the response's status and return the entity, if present;
     *                        otherwise the status must be acceptable to {@link #isSuccessfulStatus}
     * @return the entity's response body as a <code>String</code>, or {@code null} if for any reason the response's
     *         body was not obtained.
     */
    protected final String toString(
            final HttpResponse response,
            final int maxReadBytes,
            final boolean acceptAnyStatus ) {
        // Every branch assigns output, and every failure path leaves it null after logging at
        // debug level.
        String output;
        final int code = response.getStatusLine().getStatusCode();
        // With acceptAnyStatus set, error bodies such as a 404 page are returned as well, and
        // isSuccessfulStatus is never consulted.
        if ( acceptAnyStatus || isSuccessfulStatus( code )) {
            HttpEntity entity = response.getEntity();
            if ( entity != null ) {
                InputStream stream = null;
                try {
                    stream = entity.getContent();
                    if ( stream == null ) {
                        output = null;
                        Log.d( TAG, "ignoring HTTP response whose content was null" );
                    } else {
                        // At most maxReadBytes bytes are decoded, so a larger body yields a
                        // truncated string, and a multi-byte character cut at the limit may decode
                        // incorrectly.
                        output = new String( IoUtils.slurpStream( stream, maxReadBytes ), getCharset( entity ));
                    }
                } catch ( final IOException ioe ) {
                    output = null;
                    Log.d( TAG, "IOException reading HTTP response entity: " + ioe.getMessage(), ioe );
                } finally {
                    // Runs on every path, including when getContent threw and stream is still
                    // null.
                    IoUtils.closeQuietly( stream );
                }
            } else {
                output = null;
                Log.d( TAG, "ignoring HTTP response that did not include an entity" );
            }
        } else {
            output = null;
            Log.d( TAG, "ignoring HTTP response with status of " + code );
        }
        return output;
    }
}
