/*
 * Collects a request to update a provider listing and posts it as a form to a remote lead-capture
 * endpoint. onCreate binds the form, fills the three spinners from array resources, prefills the
 * capitalized name from the intent and picks a tracking action from the provider type. Submitting
 * runs validate, which marks bad required fields and either shows a toast or calls postRequest.
 * The Volley reply then leads to success, which closes the screen, or to error, which keeps it
 * open for another try. captureData logs the same action and provider id on open, on cancel via
 * back, and on a successful submit.
 */
package com.lornetra.talriLia.view.provider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.utility.Strings;

import java.util.HashMap;
import java.util.Map;

public class EditListing extends TalriliaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_listing);

        // Created once here and shown only while a post is in flight; success and error both
        // dismiss it.
        mProgress = new ProgressDialog(this);
        mProgress.setMessage("Sending request...");

        mScroll = (ScrollView) findViewById(R.id.scroll);

        mFirstNameLabel = (TextView) findViewById(R.id.provider_first_name_label);
        mLastNameLabel = (TextView) findViewById(R.id.provider_last_name_label);
        mEmailAddressLabel = (TextView) findViewById(R.id.provider_email_address_label);
        mFacilityNameLabel = (TextView) findViewById(R.id.provider_facility_name_label);
        mFacilityPhoneNumberLabel = (TextView) findViewById(R.id.provider_facility_phone_label);

        mRequestType = (Spinner) findViewById(R.id.provider_request_type);
        mFirstName = (TextView) findViewById(R.id.provider_first_name);
        mLastName = (TextView) findViewById(R.id.provider_last_name);
        mEmailAddress = (TextView) findViewById(R.id.provider_email_address);
        mFacilityName = (TextView) findViewById(R.id.provider_facility_name);
        mFacilityPhoneNumber = (TextView) findViewById(R.id.provider_facility_phone);

        mDegree = (Spinner) findViewById(R.id.provider_degree);
        mSpecialty = (TextView) findViewById(R.id.provider_specialty);
        mAddress = (TextView) findViewById(R.id.provider_address);
        mCity = (TextView) findViewById(R.id.provider_city);

        mState = (Spinner) findViewById(R.id.provider_state);
        mPostalCode = (TextView) findViewById(R.id.provider_postal_code);
        mRequest = (TextView) findViewById(R.id.provider_request);

        mSubmit = (Button) findViewById(R.id.provider_submit);

        // Each spinner shows one entry per item in its array resource, and the selected item's
        // text is what gets posted.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource
            (this, R.array.request_types, android.R.layout.simple_spinner_item);

        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource
            (this, R.array.degrees, android.R.layout.simple_spinner_item);

        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource
            (this, R.array.states, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mRequestType.setAdapter(adapter);
        mDegree.setAdapter(adapter2);
        mState.setAdapter(adapter3);

        Intent intent = getIntent();
        String firstName = intent.getStringExtra("first_name");
        String lastName = intent.getStringExtra("last_name");

        ProviderManager.ProviderType type = (ProviderManager.ProviderType) intent.getSerializableExtra("type");

        // Only physicians and medical_facilities set mActionString; any other type leaves it null
        // for every later captureData call.
        switch (type) {
            case physicians:
                mActionString = ProviderClicks.PHYSICIAN_EDIT_LISTING;
                break;
            case medical_facilities:
                mActionString = ProviderClicks.FACILITY_EDIT_LISTING;
                break;
        }

        // Defaults to 0 when the intent carries no id.
        mProviderId = intent.getIntExtra("id", 0);

        // Both names must be present to prefill. Focus then moves to the email field, the next
        // field the user has to fill.
        if (firstName != null && lastName != null) {
            mFirstName.setText(Strings.capitalize(firstName));
            mLastName.setText(Strings.capitalize(lastName));
            mEmailAddress.requestFocus();
        }

        mSubmit.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                validate();
            }
        });

        // Logs the screen opening with an empty label; back and submit log "cancel" and "submit"
        // with the same action and id.
        captureData(mActionString, mProviderId, "");
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        captureData(mActionString, mProviderId, "cancel");
    }

    /**
     * Checks the required fields from the bottom of the form upward: phone, facility name, email,
     * last name, first name. Each failing field turns its label red, takes focus and is scrolled
     * into view. Because later checks override earlier ones, the topmost bad field ends with focus
     * and scroll. For example, with an empty phone and a bad email, the phone is marked first and
     * then the email takes focus. Passing fields are reset to grey, which clears marks left by an
     * earlier attempt.
     */
    final void validate() {
        boolean invalid = false;
        // The general message is always shown when anything fails. Specific notes are appended
        // only by the phone and email checks, phone before email.
        String reason = "Please fill out all required fields.";

        String providerFirstName = mFirstName.getText().toString();
        String providerLastName = mLastName.getText().toString();
        String providerEmailAddress = mEmailAddress.getText().toString();
        String providerFacilityName = mFacilityName.getText().toString();
        String providerFacilityPhoneNumber = mFacilityPhoneNumber.getText().toString();

        int red = Color.parseColor("#B45458");
        int grey = Color.parseColor("#333333");

        // The phone must be non-empty and also pass Strings.isValidPhoneNumber.
        if (TextUtils.isEmpty(providerFacilityPhoneNumber) ||
            !Strings.isValidPhoneNumber(providerFacilityPhoneNumber)) {

            invalid = true;
            reason += "\n\nThe phone number provided is invalid.";
            mFacilityPhoneNumberLabel.setTextColor(red);
            mFacilityPhoneNumber.requestFocus();
            // The scroll target is the top of the label's parent row less 10 pixels, so the row
            // sits a little below the upper edge.
            mScroll.scrollTo(0, ((View)mFacilityPhoneNumberLabel.getParent()).getTop() - 10);
        }
        else {
            mFacilityPhoneNumberLabel.setTextColor(grey);
        }

        if (TextUtils.isEmpty(providerFacilityName)) {
            invalid = true;
            mFacilityNameLabel.setTextColor(red);
            mFacilityName.requestFocus();
            mScroll.scrollTo(0, ((View)mFacilityNameLabel.getParent()).getTop() - 10);
        }
        else {
            mFacilityNameLabel.setTextColor(grey);
        }

        if (TextUtils.isEmpty(providerEmailAddress) || !Strings.isValidEmail(providerEmailAddress)) {
            invalid = true;
            reason += "\n\nThe email address provided is invalid.";
            mEmailAddressLabel.setTextColor(red);
            mEmailAddress.requestFocus();
            mScroll.scrollTo(0, ((View)mEmailAddressLabel.getParent()).getTop() - 10);
        }
        else {
            mEmailAddressLabel.setTextColor(grey);
        }

        if (TextUtils.isEmpty(providerLastName)) {
            invalid = true;
            mLastNameLabel.setTextColor(red);
            mLastName.requestFocus();
            mScroll.scrollTo(0, ((View)mLastNameLabel.getParent()).getTop() - 10);
        }
        else {
            mLastNameLabel.setTextColor(grey);
        }

        if (TextUtils.isEmpty(providerFirstName)) {
            invalid = true;
            mFirstNameLabel.setTextColor(red);
            mFirstName.requestFocus();
            mScroll.scrollTo(0, ((View)mFirstNameLabel.getParent()).getTop() - 10);
        }
        else {
            mFirstNameLabel.setTextColor(grey);
        }

        // The form is posted only when every check passes; otherwise nothing is sent and the toast
        // lists the reasons.
        if (invalid) {
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        }
        else {
            postRequest();
        }
    }

    /**
     * Shows the progress dialog, then sends a form-encoded POST through a new Volley request queue
     * built on mContext. Any response body counts as success. Errors go to the error listener,
     * which also treats a 302 status as success.
     */
    private void postRequest() {

        mProgress.show();

        StringRequest r = new StringRequest(Request.Method.POST, "https://pages.clinicguide.example/index.php/leadCapture/save",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    success();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // A redirect after posting the form still means the request was accepted
                    if (error.networkResponse != null && error.networkResponse.statusCode == 302) {
                        success();
                    }
                    else {
                        error();
                    }
                }
            }) {

            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>() {{
                    // Spinner selections are sent as the displayed text from their array
                    // resources.
                    put("RequestType", mRequestType.getSelectedItem().toString());
                    put("FirstName", mFirstName.getText().toString());
                    put("LastName", mLastName.getText().toString());
                    put("Email", mEmailAddress.getText().toString());
                    put("Company", mFacilityName.getText().toString());
                    put("Phone", mFacilityPhoneNumber.getText().toString());
                    put("Degree", mDegree.getSelectedItem().toString());
                    put("Content_Specialty", mSpecialty.getText().toString());
                    put("Address", mAddress.getText().toString());
                    put("City", mCity.getText().toString());
                    put("State", mState.getSelectedItem().toString());
                    put("PostalCode", mPostalCode.getText().toString());
                    put("update_listing_comments", mRequest.getText().toString());
                    put("_marketo_comments", "");
                    put("lpId", "1139");
                    put("subId", "161");
                    put("munchkinId", "MUNCHKIN_ID");
                    put("kw", "not found");
                    put("cr", "not found");
                    put("searchstr", "not found");
                    put("lpurl", "https://pages.clinicguide.example/UpdateListingForm.html?cr={creative}&kw={keyword}");
                    put("formid", "1013");
                    put("returnURL", "http://about.clinicguide.example/thanks");
                    put("retURL", "http://about.clinicguide.example/thanks");
                    put("returnLPId", "-1");
                    put("_mkt_disp", "return");
                    put("_mkt_trk", "id:MUNCHKIN_ID&token:_mch-clinicguide.example-1410458143538-72633");
                    put("_comments_marketo", "");
                    put("_mkto_version", "2.4.7");
                    put("MarketoSocialSyndicationId", "");
                }};

                return map;
            }
        };

        Volley.newRequestQueue(mContext).add(r);
    }

    /**
     * Logs the submit, dismisses the progress dialog, confirms with a toast and closes the screen.
     */
    final void success() {

        captureData(mActionString, mProviderId, "submit");
        mProgress.dismiss();
        Toast.makeText(mContext, "Success! Your request has been sent.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Leaves the activity open with the entered values, so the user can submit again after the
     * toast.
     */
    final void error() {
        mProgress.dismiss();
        Toast.makeText(mContext, "Something went wrong. Please try again later.", Toast.LENGTH_SHORT).show();
    }

    private ScrollView mScroll;

    private ProgressDialog mProgress;

    private TextView mFirstNameLabel;
    private TextView mLastNameLabel;
    private TextView mEmailAddressLabel;
    private TextView mFacilityNameLabel;
    private TextView mFacilityPhoneNumberLabel;

    Spinner mRequestType;
    TextView mFirstName;
    TextView mLastName;
    TextView mEmailAddress;
    TextView mFacilityName;
    TextView mFacilityPhoneNumber;

    Spinner mDegree;
    TextView mSpecialty;
    TextView mAddress;
    TextView mCity;

    Spinner mState;
    TextView mPostalCode;
    TextView mRequest;

    private Button mSubmit;

    /**
     * Provider id from the intent, sent with every captureData call.
     */
    private int mProviderId;
    /**
     * Tracking action chosen from the provider type in onCreate and reused for the open, cancel
     * and submit events.
     */
    private String mActionString;
}
