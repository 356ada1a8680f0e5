/*
 * Handles a successful feedback POST by parsing the body and showing the confirmation; a body that
 * cannot be parsed leaves the form in place and shows a toast.
 */
package com.lornetra.talriLia.view.provider;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class FeedbackResponseListener implements Response.Listener<String> {
    final FeedbackClickListener listener;
    final ProgressDialog progress;

    FeedbackResponseListener(FeedbackClickListener listener, ProgressDialog progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // On success the button is not re-armed, since the confirmation hides it.
            listener.activity.createFeedbackConfirmation(json);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(listener.activity, "Server response could not be parsed, please wait a few seconds and try again", Toast.LENGTH_LONG).show();
            // After a bad response the button keeps the feedback listener so a retry resends
            // the feedback.
            listener.activity.mSubmit.setOnClickListener(listener);
        }

        // Reached on both paths, so the dialog is hidden whether or not parsing worked.
        progress.hide();
    }


}
