/*
 * Dialog that lets the user choose between a typed address and the device location, then hands the
 * choice to an OnSubmitClickListener. The radio group shows or hides the address field, and the
 * submit button routes through onSubmitClick. That method validates the chosen mode and shows a
 * toast when input is missing; for a location it also records a rounded position with analytics
 * before calling the listener. The listener doubles as the fallback source of a location through
 * getBestLocation.
 */
package com.lornetra.talriLia.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.common.util.LocationUtil;

public class LocationSelectorDialog extends Dialog {
    public interface OnSubmitClickListener {
        void onSubmitClick(LocationSelectorDialog locationSelectorDialog, String address);
        void onSubmitClick(LocationSelectorDialog locationSelectorDialog, Location location);
        /**
         * Called only when no location was set through setLocation; its result is then cached in
         * the dialog.
         */
        Location getBestLocation();
    }

    public interface OnVoiceClickListener {
        void onVoiceClick(LocationSelectorDialog locationSelectorDialog);
    }

     private Activity mActivity;
     EditText mAddress;
     private RadioButton mAddressBtn;
     private Location mLocation = null;
     private OnSubmitClickListener mSubmitListener = null;

    public LocationSelectorDialog(Activity activity) {
        super(activity);
        mActivity = activity;

        setContentView(R.layout.location);
        setTitle(R.string.find_a_provider);

        mAddress = (EditText) findViewById(R.id.address_box);
        mAddressBtn = (RadioButton) this.findViewById(R.id.radio_address);

        Button clearBtn = (Button) findViewById(R.id.clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mAddress.setText("");

            }
        });


        final View addressInput = this.findViewById(R.id.address_layout);
        RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.location_address_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the visibility of the address container changes; the typed text is kept
                // when switching to GPS.
                if (checkedId == R.id.radio_gps) {
                    addressInput.setVisibility(View.GONE);
                } else if (checkedId == R.id.radio_address) {
                    addressInput.setVisibility(View.VISIBLE);
                }

            }
        });

        Button submitButton = (Button) this.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClick();
            }
        });
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public void setLocationText(String value) {
        mAddress.setText(value);
    }

    public void setOnSubmitClickListener(OnSubmitClickListener listener) {
        mSubmitListener = listener;
    }

    /**
     * The address radio button decides the mode; any other checked state, including none, is
     * handled as location mode.
     */
    final void onSubmitClick() {
        if (mAddressBtn.isChecked()) {
            String address = mAddress.getText().toString();
            // Whitespace-only text counts as empty, but the untrimmed text is what the listener
            // receives.
            if (address.trim().length() > 0) {
                if (null != mSubmitListener) mSubmitListener.onSubmitClick(this, address);
            } else {
                Toast.makeText(mActivity, R.string.enter_address_to_continue, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (null == mLocation) {
                // A fetched location is stored, so later submits reuse it instead of asking again.
                if (null != mSubmitListener) mLocation = mSubmitListener.getBestLocation();
            }
            if (null == mLocation) {
                Toast.makeText(mActivity, R.string.your_location_is_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                if (null != mSubmitListener) {
                    double lat = mLocation.getLatitude();
                    // Rounds to one decimal place only for the postal code lookup and analytics;
                    // for example, 47.6062 becomes round(476.062) = 476, then 47.6. The listener
                    // still receives the full-precision location.
                    float lat_round = Math.round(lat * 10) / 10.0F;
                    double lng = mLocation.getLongitude();
                    float lng_round = Math.round(lng * 10) / 10.0F;
                    String zip = LocationUtil.getGeneralPostalCode(mActivity.getApplicationContext(), lat_round,lng_round);
                    AnalyticsService.trackCurrentLocationSetByUser(mActivity.getApplicationContext(),zip, lat_round, lng_round);

                    mSubmitListener.onSubmitClick(this, mLocation);
                }
            }
        }
    }

    /**
     * Each call replaces the voice button's click handler; until this is called, this class sets
     * no handler on that button.
     */
    public void setOnVoiceClickListener (final OnVoiceClickListener listener) {
        Button voiceButton = (Button) findViewById(R.id.voice);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVoiceClick(LocationSelectorDialog.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // getLocalClassName returns the class name relative to the app package, so the host
        // activity is finished only when that name is exactly SpecialtySearchResult, not when the
        // class sits in a subpackage.
        if(mActivity.getLocalClassName().equals("SpecialtySearchResult")) {
            mActivity.finish();
        }
    }
}
