/*
 * Handles a failed feedback POST: it re-attaches the feedback listener, hides the progress dialog
 * and passes the response body, decoded as UTF-8, to handleError, or a generic message when there
 * is no body.
 */
package com.lornetra.talriLia.view.provider;

import android.app.ProgressDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

class FeedbackErrorListener implements Response.ErrorListener {
    final FeedbackClickListener listener;
    final ProgressDialog progress;

    FeedbackErrorListener(FeedbackClickListener listener, ProgressDialog progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The button is re-armed first so the user can retry after closing the error dialog.
        listener.activity.mSubmit.setOnClickListener(listener.activity.feedbackListener);

        progress.hide();
        String bodyStr = "An error occurred but no information is available. Please try again in a few seconds.";
        // Errors such as timeouts carry no response body
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                bodyStr = new String(error.networkResponse.data, "utf-8");
            } catch (UnsupportedEncodingException ignored) {}
        }

        listener.activity.handleError(bodyStr);
    }


}
