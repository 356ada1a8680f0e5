/*
 * Builds the first check-in screen once the form JSON arrives. It switches from the loading layout
 * to the check-in layout, fills the facility header, disclaimer and instructions from matching
 * keys, and appends the generated input form. It also points the activity's mSubmit at the new
 * button and gives it the shared check-in listener. Later code that removes or restores the submit
 * listener, such as handleError, therefore acts on this button.
 */
package com.lornetra.talriLia.view.provider;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.ui.common.RemoteImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FormLoadedListener implements Response.Listener<JSONObject> {
    final CheckInActivity activity;

    FormLoadedListener(CheckInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject json) {
        // The layout must be set first, since every lookup below searches the new view tree.
        activity.setContentView(R.layout.check_in);

        TextView disclaimerTop = (TextView) activity.findViewById(R.id.check_in_disclaimer_top);
        TextView disclaimerBottom = (TextView) activity.findViewById(R.id.check_in_disclaimer_bottom);
        RemoteImageView logo = (RemoteImageView) activity.findViewById(R.id.check_in_logo);
        TextView name = (TextView) activity.findViewById(R.id.check_in_name);
        TextView addr = (TextView) activity.findViewById(R.id.check_in_address);
        TextView cityStateZip = (TextView) activity.findViewById(R.id.check_in_state_zip);
        TextView phone = (TextView) activity.findViewById(R.id.check_in_phone);
        TextView preRegLabel = (TextView) activity.findViewById(R.id.check_in_pre_reg_label);
        TextView instr = (TextView) activity.findViewById(R.id.check_in_instructions);
        TextView footerInstr = (TextView) activity.findViewById(R.id.check_in_footer);
        ViewGroup formLayout = (ViewGroup) activity.findViewById(R.id.check_in_form);
        activity.mSubmit = (Button) activity.findViewById(R.id.check_in_submit);

        String imageUrl = null;
        try {
            imageUrl = json.getString("image_url");
        } catch (JSONException ignored) {
        }

        // A missing or empty image_url hides the logo.
        if (TextUtils.isEmpty(imageUrl)) {
            logo.setVisibility(View.GONE);
        } else {
            logo.setImageURI(imageUrl);
        }

        // The same disclaimer text fills both the top and the bottom view.
        activity.fillField(json, "disclaimer", disclaimerTop);
        activity.fillField(json, "disclaimer", disclaimerBottom);
        activity.fillField(json, "medical_facility_name", name);
        activity.fillField(json, "facility_street_address", addr);
        activity.fillField(json, "facility_city_state_zip", cityStateZip);
        activity.fillField(json, "facility_phone_number", phone);
        activity.fillField(json, "facility_pre_registration_label", preRegLabel);
        activity.fillField(json, "facility_instructions", instr);
        activity.fillField(json, "facility_footer_instructions", footerInstr);

        // Without form_fields the screen shows only the header text and the button.
        try {
            JSONArray formFields = json.getJSONArray("form_fields");
            formLayout.addView(activity.generateForm(formFields));
        } catch (JSONException ignored) {
        }

        activity.mSubmit.setOnClickListener(activity.checkInListener);
    }
}
