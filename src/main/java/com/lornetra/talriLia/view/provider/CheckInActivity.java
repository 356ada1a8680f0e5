/*
 * Runs a facility check-in flow in one of two modes: with a "url" extra it only shows that page in
 * a JavaScript-enabled WebView, and otherwise it fetches a JSON form description through Volley
 * and builds native input views from it. Form building, validation and error display live here,
 * while separate listener classes handle the network callbacks and button taps by reaching into
 * the package-visible fields mQueue, mSubmit, mValues and mFeedbackUrl and the two shared click
 * listeners. mCurrentPage moves from FORM to FEEDBACK to DONE as the first form, the feedback form
 * and the confirmation appear. It decides which back-press event is recorded, which listener
 * handleError puts back on the button and which sub-action fetchSubAction returns. Maps keyed by
 * field name tie each generated view to its entered value and to the list of required names
 * checked before a submission.
 */
package com.lornetra.talriLia.view.provider;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.ui.common.RemoteImageView;
import com.lornetra.talriLia.utility.Colors;
import com.lornetra.talriLia.utility.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInActivity extends TalriliaBaseActivity {
    private static final String CLICKS_ACTION = "check_in";
    /**
     * Filled with host, facility id, latitude and longitude; each %f prints six decimals, so a
     * latitude of 40.5 becomes lat=40.500000.
     */
    private static final String FORM_URL = "%s/pre_registration/new/%d?format=json&lat=%f&lng=%f";
    static final String SUBMIT_URL = "%s/pre_registration";

    /**
     * Which screen is showing: FORM from onCreate, FEEDBACK from createFeedbackForm and DONE from
     * createFeedbackConfirmation.
     */
    private static enum Page {
        FORM,
        FEEDBACK,
        DONE
    }

    /**
     * Shared Volley queue; FeedbackClickListener adds its POST here as well.
     */
    RequestQueue mQueue;
    /**
     * Text inputs by field name, used to attach inline validation errors.
     */
    private Map<String, EditText> mFields;
    private Map<String, Spinner> mSpinners;
    int mFacilityId;
    Button mSubmit;
    /**
     * Values to submit by field name; generateForm stores hidden fields here, and validate copies
     * every entry into the submitted map.
     */
    Map<String, Object> mValues = new HashMap<>();
    private Page mCurrentPage;
    /**
     * Names of labelled required fields, checked first by validate.
     */
    private List<String> mRequired;
    /**
     * Relative path read from form_submit_url and appended to the host on submit; while it is null
     * the feedback button does nothing.
     */
    String mFeedbackUrl = null;

    /**
     * One instance of each listener is kept so a request can take the listener off the button and
     * the same one can be put back afterwards.
     */
    View.OnClickListener checkInListener = new CheckInClickListener(this);
    View.OnClickListener feedbackListener = new FeedbackClickListener(this);
    String mFormUrl;

    public CheckInActivity() {
        mFields = new HashMap<>();
        mSpinners = new HashMap<>();
        mRequired = new ArrayList<>();
    }


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mQueue = Volley.newRequestQueue(this);

        Intent intent = getIntent();

        mCurrentPage = Page.FORM;

        String url = intent.getStringExtra("url");
        // With no url extra the native form is built; missing extras default to 0, so the facility
        // id and coordinates become 0.
        if (TextUtils.isEmpty(url)) {
            // The loading layout stays up until FormLoadedListener swaps in the form or
            // FormLoadErrorListener closes the activity.
            setContentView(R.layout.loading);

            mFacilityId = intent.getIntExtra("PROVIDER_ID", 0);
            double lat = intent.getDoubleExtra("LATITUDE", 0);
            double lng = intent.getDoubleExtra("LONGITUDE", 0);
            // Locale.US makes the coordinates always use a dot, never a comma, as the decimal
            // separator, whatever the device locale.
            mFormUrl = String.format(Locale.US, FORM_URL, "https://www.checkin-portal.example", mFacilityId, lat, lng);

            // Request a json response from the provided url
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(mFormUrl, null, new FormLoadedListener(this), new FormLoadErrorListener(this));

            mQueue.add(jsObjRequest);
        } else {
            // Given a url, the page is shown directly and none of the form machinery runs;
            // mCurrentPage stays FORM.
            WebView wv = new WebView(this);

            WebSettings settings = wv.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            wv.loadUrl(url);

            setContentView(wv);
        }
    }

    /**
     * Reports the screen view each time the activity comes to the front; in WebView mode the
     * facility id sent is "0".
     */
    @Override
    public void onResume() {
        super.onResume();

        // page view
        AnalyticsService.showErCheckInScreen(this, Long.toString(mFacilityId));
    }

    /**
     * Replaces the view with the confirmation layout and builds the optional feedback form from
     * the JSON. Clearing the maps first keeps values and required names from the earlier form out
     * of the feedback submission. Missing keys are tolerated: no image hides the logo, and a
     * missing request_feedback means feedback is still asked for.
     */
    final void createFeedbackForm(JSONObject json) {
        mFields.clear();
        mValues.clear();
        mRequired.clear();
        setContentView(R.layout.check_in_confirm);

        mCurrentPage = Page.FEEDBACK;

        RemoteImageView logo = (RemoteImageView) findViewById(R.id.check_in_logo);
        TextView name = (TextView) findViewById(R.id.check_in_name);
        TextView addr = (TextView) findViewById(R.id.check_in_address);
        TextView instr = (TextView) findViewById(R.id.check_in_instructions);
        TextView directions = (TextView) findViewById(R.id.check_in_directions);
        ViewGroup formLayout = (ViewGroup) findViewById(R.id.check_in_feedback);
        mSubmit = (Button) findViewById(R.id.check_in_submit);

        String imageUrl = null;
        boolean feedback = true;
        try {
            imageUrl = json.getString("image_url");
        } catch (JSONException ignored) {}
        try {
            // Read later by FeedbackClickListener; if the key is absent, the previous value stays.
            mFeedbackUrl = json.getString("form_submit_url");
        } catch (JSONException ignored) {}
        try {
            feedback = json.getBoolean("request_feedback");
        } catch (JSONException ignored) {}

        if (TextUtils.isEmpty(imageUrl)) {
            logo.setVisibility(View.GONE);
        } else {
            logo.setImageURI(imageUrl);
        }

        fillField(json, "medical_facility_name", name);
        fillField(json, "medical_facility_address", addr);
        fillField(json, "instructions", instr);

        // The directions text is rendered as HTML and LinkMovementMethod makes its links tappable;
        // the click listener only records the tap.
        fillField(json, "directions_link", directions);
        directions.setMovementMethod(LinkMovementMethod.getInstance());
        directions.setOnClickListener(new DirectionsClickListener(this));

        // With feedback off, the form is hidden but still generated below, so hidden field values
        // still land in mValues.
        if (!feedback) {
            formLayout.setVisibility(View.GONE);
            mSubmit.setVisibility(View.GONE);
        }

        try {
            JSONArray formFields = json.getJSONArray("form_fields");
            formLayout.addView(generateForm(formFields));
        } catch (JSONException ignored) {}

        mSubmit.setOnClickListener(feedbackListener);
    }

    /**
     * Expects the check_in_confirm layout from createFeedbackForm to be on screen, because it
     * looks up that layout's feedback container and button. It swaps the form for the server's
     * message, or a default string when message is missing, and hides the button.
     */
    final void createFeedbackConfirmation(JSONObject json) {
        mCurrentPage = Page.DONE;

        String message;
        try {
            message = json.getString("message");
        } catch (JSONException e) {
            message = getString(R.string.check_in_feedback_message);
        }

        ViewGroup form = (ViewGroup) findViewById(R.id.check_in_feedback);
        Button submit = (Button) findViewById(R.id.check_in_submit);
        TextView messageView = new TextView(this);
        messageView.setTextColor(getResources().getColor(R.color.label_text));
        messageView.setText(message);
        form.removeAllViews();
        form.addView(messageView);
        submit.setVisibility(View.GONE);
    }

    /**
     * Records a cancel while the first form is up and a done event on any later page, then closes
     * as usual.
     */
    @Override
    public void onBackPressed() {
        switch (mCurrentPage) {
            case FORM:
                captureData(CLICKS_ACTION, mFacilityId, "cancel_check_in");
                break;
            case FEEDBACK:
            case DONE:
                captureData("check_in_success", mFacilityId, "done");
                break;
        }

        super.onBackPressed();
    }

    /**
     * Builds one vertical list inside a ScrollView from the field array, registering each input in
     * mFields or mSpinners and each labelled required name in mRequired. Entries are skipped if
     * they are not objects, lack a name or type, have an unknown type, or are selects with no
     * options.
     */
    final View generateForm(JSONArray fields) {
        ScrollView rootScroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        rootScroll.addView(root);
        root.setOrientation(LinearLayout.VERTICAL);

        for (int f = 0; f < fields.length(); f++) {
            View input = null;
            String type = null;
            String label = null;
            String name = null;
            // -1 marks that no integer value was read.
            int integerValue = -1;
            String stringValue = null;
            boolean required;
            List<String> optionList = new ArrayList<>();

            try {
                JSONObject field = fields.getJSONObject(f);

                type = field.isNull("type") ? null : field.getString("type");
                label = field.isNull("label") ? null : field.getString("label");
                name = field.isNull("name") ? null : field.getString("name");
                required = !field.isNull("required") && field.getBoolean("required");

                // "values" may hold a number, a string or a list of options
                if (!field.isNull("values")) {
                    // The three reads are independent; getString also succeeds for a number, so a
                    // field whose values is 5 gets integerValue 5 and stringValue "5".
                    try {
                        integerValue = field.getInt("values");
                    } catch (JSONException ignored) {
                    }
                    try {
                        stringValue = field.getString("values");
                    } catch (JSONException ignored) {
                    }
                    try {
                        JSONArray fieldArray = field.getJSONArray("values");
                        for (int i = 0; i < fieldArray.length(); i++) {
                            // An option is either an object with a label or a plain entry, which
                            // falls back to its string form.
                            try {
                                JSONObject item = fieldArray.getJSONObject(i);
                                optionList.add(item.getString("label"));
                            } catch (JSONException e) {
                                try {
                                    optionList.add(fieldArray.getString(i));
                                } catch (JSONException e2) {
                                }
                            }
                        }
                    } catch (JSONException ignored) {}
                }

                // A field with no name is skipped because every map is keyed by name.
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
            } catch (JSONException e) {
                continue;
            }

            TextView labelView = new TextView(this);

            // type may be null when the field has no "type"; such a field is skipped.
            if (type == null) {
                continue;
            } else if(type.equals("text_field")) {
                EditText textField = new EditText(this);
                input = textField;
                textField.setSingleLine(true);
                textField.addTextChangedListener(new FieldTextWatcher(this, name));
                textField.setOnFocusChangeListener(new FieldFocusListener(this, label));
                mFields.put(name, textField);
            } else if (type.equals("text_area")) {
                EditText textField = new EditText(this);
                input = textField;
                textField.setSingleLine(false);
                textField.setMaxLines(10);
                textField.addTextChangedListener(new AreaTextWatcher(this, name));
                textField.setOnFocusChangeListener(new AreaFocusListener(this, label));
                mFields.put(name, textField);
            } else if (type.equals("select") || type.equals("radio_button")) {
                // A select with no options is dropped entirely, label included.
                if (optionList.size() <= 0) {
                    continue;
                }
                Spinner spinner = new Spinner(this);
                input = spinner;
                // A blank option goes first unless one already exists, so the spinner opens on an
                // empty choice; optionList is also handed to the listener, so positions map back
                // to these strings.
                if (!optionList.contains("")) {
                    optionList.add(0, "");
                }
                spinner.setAdapter(new ArrayAdapter<>(this, R.layout.check_in_spinner_item, optionList));
                spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, spinner, optionList, label, name));
                mSpinners.put(name, spinner);
            } else if (type.equals("hidden")) {
                if (integerValue != -1) {
                    mValues.put(name, integerValue);
                }
                if (stringValue != null) {
                    mValues.put(name, stringValue);
                }
            } else {
                continue;
            }

            // Labels appear only when non-empty, and a field enters mRequired only here, so being
            // required depends on having a label.
            if (!TextUtils.isEmpty(label)) {
                labelView.setText(label);
                labelView.setTextColor(getResources().getColor(R.color.label_text));
                if (required) {
                    mRequired.add(name);

                    LinearLayout labelLayout = new LinearLayout(this);
                    TextView asterisk = new TextView(this);
                    asterisk.setText(" *");
                    asterisk.setTextColor(getResources().getColor(R.color.red));
                    labelLayout.addView(labelView);
                    labelLayout.addView(asterisk);
                    root.addView(labelLayout);
                } else {
                    root.addView(labelView);
                }
            }

            // Hidden fields leave input null and add nothing beyond an optional label; the label
            // doubles as the content description.
            if (input != null) {
                input.setContentDescription(label);
                root.addView(input);
            }
        }

        return rootScroll;
    }

    /**
     * Returns the map to submit, or null after showing a toast, in three passes. First, required
     * inputs must have a non-empty value in mValues. Second, every value under a text-field name
     * must pass validateField. Third, at least one text field or spinner must hold a non-empty
     * value, so hidden values alone cannot make a submission.
     */
    final Map<String, String> validate() {
        Map<String, String> data = new HashMap<>();
        boolean error = false;

        for (String s : mRequired) {
            // A required text field that has no entry, or an empty one, gets an inline error.
            if (mFields.containsKey(s) && (!mValues.containsKey(s) || TextUtils.isEmpty(mValues.get(s).toString()))) {
                error = true;
                mFields.get(s).setError("This field is required");
            } else if (mSpinners.containsKey(s) && (!mValues.containsKey(s) || TextUtils.isEmpty(mValues.get(s).toString()))) {
                // A required spinner without a choice has its background tinted red.
                Spinner spinner = mSpinners.get(s);

                Drawable background = spinner.getBackground();
                background.setColorFilter(Colors.getColorFilter("#FF0000"));
                spinner.setBackgroundDrawable(background);
            }
        }

        if (error) {
            Toast.makeText(this, "Please make sure all required fields are filled out", Toast.LENGTH_LONG).show();
            return null;
        }

        // Every value is copied as a string, hidden ones included; format checks apply only to
        // text-field names.
        for (String s : mValues.keySet()) {
            String value = mValues.get(s).toString();

            if (mFields.containsKey(s)) {
                String e = validateField(s, value);
                if (e != null) {
                    mFields.get(s).setError(e);
                    error = true;
                }
            }

            data.put(s, value);
        }

        if (error) {
            Toast.makeText(this, "Please ensure that all information entered is in the proper format", Toast.LENGTH_LONG).show();
            return null;
        }

        boolean submit = false;
        for (String s : mValues.keySet()) {
            if (mFields.containsKey(s) && !TextUtils.isEmpty(mValues.get(s).toString())) {
                submit = true;
            }
            if (mSpinners.containsKey(s) && !TextUtils.isEmpty(mValues.get(s).toString())) {
                submit = true;
            }
        }
        if (!submit) {
            Toast.makeText(this, "Cannot submit form if all fields are empty", Toast.LENGTH_LONG).show();
            return null;
        }

        return data;
    }

    /**
     * Picks a check from markers in the field name, with the first match winning, and returns the
     * message or null; empty input is never a format error. For example, a name containing [zip]
     * with the value 1234 yields the ZIP message.
     */
    private String validateField(String s, String input) {
        String error = null;

        if (TextUtils.isEmpty(input)) {
            return null;
        } else if (s.contains("[zip]") && !validateZip(input)) {
            error = "ZIP code may only contain digits in the form XXXXX or XXXXX-XXXX";
        } else if (s.contains("[dob]") && !validateDob(input)) {
            error = "Date of birth must be in MM-DD-YYYY format and cannot be a future date";
        } else if ((s.contains("[phone_number]") || s.contains("[mobile_phone_number]")) && !validatePhone(input)) {
            error = "Phone number should be in XXX-XXX-XXXX format";
        } else if (s.contains("[age]") && !validateAge(input)) {
            error = "Age appears to be invalid given our current knowledge of the human lifecycle";
        } else if (s.contains("[email]") && !validateEmail(input)) {
            error = "Email appears to be invalid";
        }

        return error;
    }

    /**
     * Five digits, optionally followed by four more with or without a hyphen: 12345, 12345-6789
     * and 123456789 pass, and 1234 fails.
     */
    private boolean validateZip(String zip) {
        return Pattern.matches("[0-9]{5}(-?[0-9]{4})?", zip);
    }

    /**
     * Accepts only MM-DD-YYYY with years 1900 to 2099 and limits on the day for each month: 30 for
     * months 04, 06, 09 and 11, 28 for February, and 29 for February when the last two digits of
     * the year are a multiple of four. A date that passes the pattern must also not be later than
     * today.
     */
    @SuppressWarnings("deprecation")
    private boolean validateDob(String dob) {
        boolean valid = false;

        if (Pattern.matches("((([0][13578]|[1][02])-([0-2][0-9]|[3][01])|([0][469]|11)-([0-2][0-9]|30)|02-([0-1][0-9]|2[0-8]))-(19|20)[0-9][0-9]|02-29-(19|20)([02468][048]|[13579][26]))", dob)) {
            // The pattern fixes the layout, so month, day and year sit at characters 0–2, 3–5 and
            // 6–10.
            int month = Integer.valueOf(dob.substring(0, 2));
            int day = Integer.valueOf(dob.substring(3, 5));
            int year = Integer.valueOf(dob.substring(6, 10));

            Date today = new Date();
            // Date counts years from 1900 and months from 0; getDate() is the day of the month
            int currentYear = today.getYear() + 1900;
            int currentMonth = today.getMonth() + 1;
            int currentDay = today.getDate();

            // Compared year, then month, then day; today itself counts as valid.
            valid = (year < currentYear
                    || year == currentYear && month < currentMonth
                    || year == currentYear && month == currentMonth && day <= currentDay);
        }

        return valid;
    }

    private boolean validatePhone(String phone) {
        return Strings.isValidPhoneNumber(phone);
    }

    /**
     * One to three digits, with three only when the first is 1: 0 through 199 pass, as does 07,
     * and 200 fails.
     */
    private boolean validateAge(String age) {
        return Pattern.matches("1?[0-9]?[0-9]", age);
    }

    private boolean validateEmail(String email) {
        return Strings.isValidEmail(email);
    }

    /**
     * Hides the view when the key is missing or empty, and otherwise shows the value parsed as
     * HTML, so tags in the server text render.
     */
    final void fillField(JSONObject json, String field, TextView view) {
        String message = null;
        try {
            message = json.getString(field);
        } catch (JSONException ignored) {}
        if (TextUtils.isEmpty(message)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(Html.fromHtml(message));
        }
    }

    /**
     * Shows a dialog for a failed request body. A JSON body such as {"errors":{"last_name":["is
     * required"]}} becomes one bullet per message, with the key turned into "last name" before
     * Strings.capitalize and followed by the message. A body that is not JSON, or has no errors
     * object, is shown as HTML instead.
     */
    final void handleError(String response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("An error occurred");
        try {
            JSONObject json = new JSONObject(response);

            // Expects mSubmit to have been set by a form already shown; it keeps that form's action.
            mSubmit.setOnClickListener(mCurrentPage == Page.FEEDBACK ? feedbackListener : checkInListener);

            JSONObject errors = json.getJSONObject("errors");
            StringBuilder message = new StringBuilder();
            Iterator<String> keys = errors.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray msgArray = errors.getJSONArray(key);
                for (int i = 0; i < msgArray.length(); i++) {
                    String msg = msgArray.getString(i);
                    message.append("\n\u2022 ").append(Strings.capitalize(key.replace('_', ' '))).append(' ').append(msg);
                }
            }
            builder.setMessage(Html.fromHtml("<b>Please correct the following errors:</b>") + message.toString());
        } catch (JSONException e) {
            builder.setMessage(Html.fromHtml(response));
        }
        builder.setPositiveButton(getResources().getString(R.string.ok), null);
        builder.create().show();
    }

    /**
     * Strips *, ? and : from a label, trims it and joins words with underscores: "Last Name *:"
     * becomes "Last_Name", and null gives an empty string.
     */
    private String createSubAction(String label) {
        if (label == null) {
            return "";
        } else {
            return label.replace("*", "")
                    .replace("?", "")
                    .replace(":", "")
                    .trim()
                    .replace(" ", "_");
        }
    }

    /**
     * Only the first form derives a sub-action from the label; the feedback form always reports
     * "feedback" and any other page an empty string.
     */
    final String fetchSubAction(String label) {
        String subAction;
        switch (mCurrentPage) {
            case FEEDBACK:
                subAction = "feedback";
                break;
            case FORM:
                subAction = createSubAction(label);
                break;
            default:
                subAction = "";
        }
        return subAction;
    }

    /**
     * A string request whose body comes from the given map through getParams, which Volley
     * form-encodes for POST; as an inner class it is created through an activity instance.
     */
    class CheckInRequest extends StringRequest {
        private Map<String, String> mParams = new HashMap<>();

        CheckInRequest(int method, String url, Map<String, String> params, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
            super(method, url, responseListener, errorListener);
            mParams = params;
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        }
    }


}
