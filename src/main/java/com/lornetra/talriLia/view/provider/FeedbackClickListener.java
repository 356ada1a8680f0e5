/*
 * Submits the feedback form: it takes itself off the button while working, validates the entries,
 * adds fixed fields and posts them to the host plus mFeedbackUrl. The response and error listeners
 * receive this instance and the progress dialog, so they can hide the dialog and restore the
 * button.
 */
package com.lornetra.talriLia.view.provider;

import android.app.ProgressDialog;
import android.view.View;

import com.android.volley.Request;

import java.util.Map;

class FeedbackClickListener implements View.OnClickListener {
    final CheckInActivity activity;

    FeedbackClickListener(CheckInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // With no submit path the tap does nothing and the listener stays attached.
        if (activity.mFeedbackUrl == null) {
            return;
        }

        // Stop the user from hitting submit multiple times and creating multiple requests
        activity.mSubmit.setOnClickListener(null);

        activity.captureData("check_in", activity.mFacilityId, "submit_feedback");

        // Null means validate has already shown a message, so the button is re-armed for another
        // try.
        Map<String, String> params = activity.validate();
        if (params == null) {
            activity.mSubmit.setOnClickListener(activity.feedbackListener);
        } else {
            // Fixed parameters sent with every feedback submission
            params.put("utf8", "\u2713");
            params.put("format", "json");
            params.put("platform", "android");
            params.put("commit", "Submit");

            final ProgressDialog progress = new ProgressDialog(activity);
            progress.setMessage("Submitting feedback...");
            progress.show();

            // mFeedbackUrl holds only a path, so it is appended to the fixed host.
            String url = "https://www.checkin-portal.example" + activity.mFeedbackUrl;

            activity.mQueue.add(activity.new CheckInRequest(Request.Method.POST, url, params, new FeedbackResponseListener(this, progress), new FeedbackErrorListener(this, progress)));
        }
    }


}
