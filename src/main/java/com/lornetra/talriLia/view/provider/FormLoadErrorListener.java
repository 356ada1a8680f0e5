/*
 * Closes the activity when the form JSON cannot be fetched and tells the user with a toast that
 * uses the activity as its context.
 */
package com.lornetra.talriLia.view.provider;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class FormLoadErrorListener implements Response.ErrorListener {
    final CheckInActivity activity;

    FormLoadErrorListener(CheckInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.finish();
        Toast.makeText(activity, "Unable to contact the server, please wait a few seconds and try again.", Toast.LENGTH_LONG).show();
    }
}
