/*
 * On submit, takes the form from activity.validate(), adds fixed request fields and queues a POST
 * on the activity's Volley queue while a progress dialog shows. A reply that parses as JSON goes
 * to createFeedbackForm. A reply that won't parse, or an HTTP error, re-enables submit; for an
 * error this happens through handleError. The submit listener stays removed during the request and
 * is restored on every path except a successful parse.
 */
package com.lornetra.talriLia.view.provider;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Validates the check-in form and posts it to the pre-registration URL; the reply's feedback form is shown
 * next, a refused post shows the server's errors.
 */
class CheckInClickListener implements View.OnClickListener {
    final CheckInActivity activity;

    CheckInClickListener(CheckInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Stop the user from hitting submit multiple times and creating multiple requests
        activity.mSubmit.setOnClickListener(null);

        activity.captureData("check_in", activity.mFacilityId, "submit_check_in");

        // A null result means the form has errors; the listener is restored so the user can fix
        // them and submit again.
        Map<String, String> params = activity.validate();
        if (params == null) {
            activity.mSubmit.setOnClickListener(activity.checkInListener);
            return;
        }
        // Added after validation, so these fixed fields overwrite any form value under the same
        // name.
        params.put("utf8", "\u2713");
        params.put("format", "json");
        params.put("platform", "android");
        params.put("commit", "Submit");

        // Shown before the request is queued and hidden in both callbacks.
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("Checking in...");
        progress.show();

        // Fills the host into the SUBMIT_URL pattern.
        String url = String.format(CheckInActivity.SUBMIT_URL, "https://www.checkin-portal.example");
        activity.mQueue.add(activity.new CheckInRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.hide();
                        try {
                            // The whole reply must be one JSON object; anything else lands in the
                            // catch below.
                            activity.createFeedbackForm(new JSONObject(response));
                        } catch (JSONException e) {
                            Toast.makeText(activity, "Server response could not be parsed, please wait a few seconds and try again", Toast.LENGTH_LONG).show();
                            activity.mSubmit.setOnClickListener(activity.checkInListener);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.hide();
                        String bodyStr = "An error occurred but no information is available. Please try again in a few seconds.";
                        // With no response body, as after a timeout or lost connection, the
                        // generic message is kept.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            try {
                                // The raw body, JSON or not, goes to handleError as text.
                                bodyStr = new String(error.networkResponse.data, "utf-8");
                            } catch (UnsupportedEncodingException ignored) {
                            }
                        }
                        // handleError puts the check-in listener back on the submit button.
                        activity.handleError(bodyStr);
                    }
                }));
    }
}
